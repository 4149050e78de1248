// Stand-in for Google Play services' ads client library (AdMob, a server that can't be reached
// here): hears about an ad. No ad is ever served, so it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
