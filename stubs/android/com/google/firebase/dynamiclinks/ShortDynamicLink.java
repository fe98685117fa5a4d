/*
 * Stand-in for Firebase Dynamic Links' ShortDynamicLink (com.google.firebase:firebase-dynamic-links), which
 * no registry serves here: only the member that the app calls. Built by DynamicLink.Builder.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class ShortDynamicLink {
    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }
}
