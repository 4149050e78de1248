// Stand-in for Google Play services' client library (Google Play services is an app on the
// device that can't run here): the answer to a call, still to come.
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {

    /** The answer is given to the callback from the main looper. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
