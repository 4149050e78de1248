// Stand-in for Google Play services' ads client library (AdMob, a server that can't be reached
// here): a request for an ad.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
