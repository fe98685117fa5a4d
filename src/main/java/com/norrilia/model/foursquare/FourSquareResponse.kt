/*
 * Holds a result count and a FourSquareGroup list; groups hold items, and items hold venues.
 */
package com.norrilia.model.foursquare

class FourSquareResponse {
    var totalResults: Int? = null
    var groups: List<FourSquareGroup>? = null
}
