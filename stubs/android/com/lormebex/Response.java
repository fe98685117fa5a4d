/*
 * Stand-in for the link-shortening SDK's Response (com.lormebex), which no registry serves: the
 * shortened link, the one member that the app calls. Made by Bitly.shorten.
 */
package com.lormebex;

public final class Response {
    private final String bitlink;

    Response(String bitlink) {
        this.bitlink = bitlink;
    }

    public String getBitlink() {
        return bitlink;
    }
}
