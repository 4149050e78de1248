// Stand-in for the Firebase Realtime Database client (an in-memory replacement, one tree per
// process): the placeholder that a write turns into the current time.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
