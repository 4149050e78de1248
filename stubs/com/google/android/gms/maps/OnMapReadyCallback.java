// Stand-in for Google Play services' maps client library (a renderer that can't run here):
// the callback MapFragment.getMapAsync answers with the map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
