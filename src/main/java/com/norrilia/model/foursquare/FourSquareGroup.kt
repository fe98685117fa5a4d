/*
 * Holds a group's type, its name and its list of FourSquareItem entries, each null until set.
 */
package com.norrilia.model.foursquare

class FourSquareGroup {
    var type: String? = null
    var name: String? = null
    var items: List<FourSquareItem>? = null
}
