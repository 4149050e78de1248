// Stand-in for the Firebase Realtime Database client (an in-memory replacement, one tree per
// process): subclassed anonymously to name a generic type for DataSnapshot.getValue.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
