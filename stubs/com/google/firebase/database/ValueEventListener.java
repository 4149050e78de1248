// Stand-in for the Firebase Realtime Database client (an in-memory replacement, one tree per
// process): receives the value at a location.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
