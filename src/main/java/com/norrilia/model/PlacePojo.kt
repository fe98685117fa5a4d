/*
 * Mutable location entry holding display text and a selection flag that starts false.
 */
package com.norrilia.model

class PlacePojo {
    var locationText: String? = null
    var isSelect: Boolean = false
}
