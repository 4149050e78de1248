// Stand-in for Google Play services' places client library (the Places server can't be reached
// here): the places the device may be at, as one answer.
package com.google.android.gms.location.places;

import java.util.Iterator;
import java.util.List;

public final class PlaceLikelihoodBuffer implements Iterable<PlaceLikelihood> {

    private final List<PlaceLikelihood> likelihoods;

    PlaceLikelihoodBuffer(List<PlaceLikelihood> likelihoods) {
        this.likelihoods = likelihoods;
    }

    @Override
    public Iterator<PlaceLikelihood> iterator() {
        return likelihoods.iterator();
    }

    public void release() {
    }
}
