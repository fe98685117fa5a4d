package com.norrilia.model.foursquare

/**
 * Holds one read-only text field that starts as an empty string, so it is never null.
 */
class Tip {
    val text: String = ""
}
