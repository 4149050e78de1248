// Stand-in for the Firebase Realtime Database client (an in-memory replacement, one tree per
// process): the exception for a failed operation or a failed object mapping.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
