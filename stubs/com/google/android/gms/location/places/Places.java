// Stand-in for Google Play services' places client library (the Places server can't be reached
// here): the entry point. PLACES_AROUND_DEVICE is the host's part: the start or a test puts the
// places around the device there (empty by default) and clears it between tests.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Places {

    public static final Api PLACE_DETECTION_API = new Api();

    public static final PlaceDetectionApi PlaceDetectionApi = new PlaceDetectionApi();

    /** The host's part: the places around the device. */
    public static final List<Place> PLACES_AROUND_DEVICE = new CopyOnWriteArrayList<>();

    private Places() {
    }
}
