/*
 * Stand-in for the link-shortening SDK's Error (com.lormebex), which no registry serves. The app reads
 * nothing from it; it carries why Bitly.shorten refused the URL, shown by toString.
 */
package com.lormebex;

public final class Error {
    private final String message;

    Error(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
