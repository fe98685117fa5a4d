/*
 * Stand-in for the link-shortening SDK's Bitly class (com.lormebex), which no registry serves: only the
 * members that the app calls. The short link is computed from the long URL: a 7-character base-62
 * code from a 64-bit FNV-1a hash of its UTF-8 bytes, appended to the address that the system property
 * "norrilia.shortLinkBase" gives (default "https://link.tripservice.example/", ending with '/'). The
 * same long URL always gets the same link. A long URL that is not an absolute http or https URL is
 * refused with onError. Like a network SDK, the answer is delivered on a background thread.
 */
package com.lormebex;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

public final class Bitly {
    private static final String ALPHABET =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int CODE_LENGTH = 7;

    private Bitly() {
    }

    public interface Callback {
        void onResponse(Response response);

        void onError(Error error);
    }

    public static void shorten(final String longUrl, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String problem = checkUrl(longUrl);
                if (problem != null) {
                    callback.onError(new Error(problem));
                } else {
                    String base = System.getProperty("norrilia.shortLinkBase", "https://link.tripservice.example/");
                    callback.onResponse(new Response(base + code(longUrl)));
                }
            }
        }, "Bitly.shorten").start();
    }

    /** Null when the URL can be shortened, otherwise why not. */
    private static String checkUrl(String longUrl) {
        try {
            URI uri = new URI(longUrl);
            String scheme = uri.getScheme();
            if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null) {
                return null;
            }
            return "not an absolute http(s) URL: " + longUrl;
        } catch (URISyntaxException e) {
            return "invalid URL: " + longUrl;
        }
    }

    private static String code(String longUrl) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : longUrl.getBytes(StandardCharsets.UTF_8)) {
            hash ^= b & 0xff;
            hash *= 0x100000001b3L;
        }
        char[] code = new char[CODE_LENGTH];
        for (int i = CODE_LENGTH - 1; i >= 0; i--) {
            code[i] = ALPHABET.charAt((int) Long.remainderUnsigned(hash, 62));
            hash = Long.divideUnsigned(hash, 62);
        }
        return new String(code);
    }
}
