/*
 * Stand-in for Firebase Dynamic Links' DynamicLink (com.google.firebase:firebase-dynamic-links), which no
 * registry serves here: only the builder calls that the app makes. The short link is computed here: a
 * code from the SHA-256 hash of the long link, on the address in the system property
 * norrilia.dynamicLinkBase (ending in '/'; default https://link.tripservice.example/).
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

public final class DynamicLink {

    private DynamicLink() {
    }

    public static final class Builder {
        private Uri longLink;

        Builder() {
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        /** A task that completes with the short link for the long link set above. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256")
                        .digest(longLink.toString().getBytes(StandardCharsets.UTF_8));
                String code = Base64.encodeToString(Arrays.copyOf(hash, 9),
                        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                String base = System.getProperty("norrilia.dynamicLinkBase", "https://link.tripservice.example/");
                return Tasks.forResult(new ShortDynamicLink(Uri.parse(base + code)));
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
    }
}
