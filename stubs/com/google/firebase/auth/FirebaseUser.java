// Stand-in for Firebase Authentication (the sign-in service, a server that can't be reached
// here): a signed-in user.
package com.google.firebase.auth;

import android.net.Uri;

public final class FirebaseUser {

    private final String uid;
    private final String email;
    private final String displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Users signed in with an email have no photo. */
    public Uri getPhotoUrl() {
        return null;
    }
}
