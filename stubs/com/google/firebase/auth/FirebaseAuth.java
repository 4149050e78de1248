// Stand-in for Firebase Authentication (the sign-in service, a server that can't be reached
// here): one instance per process, the current user, and the auth-state listeners, which hear
// (from the main looper) when they are added, on sign-in and on sign-out.
// The host's part: signIn(email, name), which the stand-in sign-in screen
// (com.firebase.ui.auth.SignInStandInActivity) also uses, and reset() between tests, which signs
// out and drops the listeners of earlier tests' activities.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Signing out when no one is signed in changes nothing, so no listener hears of it. */
    public void signOut() {
        signInAs(null);
    }

    /**
     * Signs the user in with an email and a display name. The same email (in any case) always
     * gives the same uid.
     */
    public void signIn(String email, String displayName) {
        String uid = UUID.nameUUIDFromBytes(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))
                .toString();
        signInAs(new FirebaseUser(uid, email, displayName));
    }

    /** The host's part: a fresh sign-in service (no user, no listeners) for the next test. */
    public static synchronized void reset() {
        instance = new FirebaseAuth();
    }

    private synchronized void signInAs(FirebaseUser user) {
        if (user == null && currentUser == null) {
            return;
        }
        currentUser = user;
        for (AuthStateListener listener : listeners) {
            tell(listener);
        }
    }

    private void tell(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
