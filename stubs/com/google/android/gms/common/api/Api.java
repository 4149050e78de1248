// Stand-in for Google Play services' client library (Google Play services is an app on the
// device that can't run here): names an API a GoogleApiClient is built for.
package com.google.android.gms.common.api;

public final class Api {

    public Api() {
    }
}
