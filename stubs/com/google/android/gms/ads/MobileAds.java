// Stand-in for Google Play services' ads client library (AdMob, a server that can't be reached
// here): there is nothing to set up, as no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
