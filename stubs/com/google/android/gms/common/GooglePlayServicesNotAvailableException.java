// Stand-in for Google Play services' client library (Google Play services is an app on the
// device that can't run here): Google Play services is missing. Never thrown by the stand-ins.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
