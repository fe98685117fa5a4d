/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging), which no
 * registry serves here: only the members that the app calls, plus a public constructor so that a run or a
 * test can build a push from its data map.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    /** The push's key/value payload. */
    public Map<String, String> getData() {
        return data;
    }
}
