// Stand-in for Google Play services' client library (Google Play services is an app on the
// device that can't run here): Google Play services needs the user's help (an update, ...).
// Never thrown by the stand-ins.
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {
}
