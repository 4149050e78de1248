// Stand-in for Google Play services' places client library (the Places server can't be reached
// here): which places the device is at. It answers with the places the host has put around the
// device (Places.PLACES_AROUND_DEVICE), from the main looper; none by default.
package com.google.android.gms.location.places;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public final class PlaceDetectionApi {

    PlaceDetectionApi() {
    }

    /** The filter is not used: the callers pass none. */
    public PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client, Object placeFilter) {
        final List<PlaceLikelihood> likelihoods = new ArrayList<>();
        for (Place place : Places.PLACES_AROUND_DEVICE) {
            likelihoods.add(new PlaceLikelihood(place));
        }
        return new PendingResult<PlaceLikelihoodBuffer>() {
            @Override
            public void setResultCallback(final ResultCallback<? super PlaceLikelihoodBuffer> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(new PlaceLikelihoodBuffer(likelihoods));
                    }
                });
            }
        };
    }
}
