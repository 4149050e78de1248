// Stand-in for Google Play services' client library (Google Play services is an app on the
// device that can't run here): hears the answer to a call.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
