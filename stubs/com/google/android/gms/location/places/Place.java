// Stand-in for Google Play services' places client library (the Places server can't be reached
// here): a place. The public constructor is the host's part: the host makes the places it puts
// around the device (Places.PLACES_AROUND_DEVICE) or answers the place picker with
// (PlacePicker.resultFor).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public final class Place {

    public static final int TYPE_GAS_STATION = 41;

    private final String id;
    private final CharSequence name;
    private final LatLng latLng;
    private final List<Integer> placeTypes;

    public Place(String id, CharSequence name, LatLng latLng, List<Integer> placeTypes) {
        this.id = id;
        this.name = name;
        this.latLng = latLng;
        this.placeTypes = placeTypes;
    }

    public String getId() {
        return id;
    }

    public CharSequence getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public List<Integer> getPlaceTypes() {
        return placeTypes;
    }
}
