// Stand-in for Google Play services' ads client library (AdMob, a server that can't be reached
// here): the size of a banner.
package com.google.android.gms.ads;

public final class AdSize {

    /** A banner as wide as the screen. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
