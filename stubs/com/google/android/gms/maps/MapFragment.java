// Stand-in for Google Play services' maps client library (a renderer that can't run here):
// the map fragment. Its view is a plain FrameLayout that shows no tiles; the host reaches the
// map through getMapAsync, e.g. on activity.getFragmentManager().findFragmentById(R.id.map).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        map.mapView = mapView;
        return mapView;
    }

    /** Calls back with the map from the main looper, as the map is ready after this call. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
