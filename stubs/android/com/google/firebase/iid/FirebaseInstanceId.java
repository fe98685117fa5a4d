/*
 * Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid), which no registry serves
 * here: only the members that the app calls. The token is made from random bytes the first time it is
 * asked for and stays the same for the rest of the process.
 */
package com.google.firebase.iid;

import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** This install's push token. */
    public synchronized String getToken() {
        // Never null, unlike Firebase's before its first token.
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        return token;
    }
}
