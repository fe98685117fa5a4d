/*
 * Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks (com.google.firebase:firebase-dynamic-links),
 * which no registry serves here: only the members that the app calls. Short links are made here, not by
 * Firebase's service: see DynamicLink.Builder.
 */
package com.google.firebase.dynamiclinks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
