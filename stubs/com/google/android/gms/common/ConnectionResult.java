// Stand-in for Google Play services' client library (Google Play services is an app on the
// device that can't run here): why a connection to it failed. The stand-in client never fails.
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
