// Stand-in for Google Play services' tasks library: only the type that the Firebase Realtime
// Database replacement's setValue returns (GeoFire's bytecode expects it; nobody reads it).
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
}
