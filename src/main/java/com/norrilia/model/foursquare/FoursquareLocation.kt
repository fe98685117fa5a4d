/*
 * Holds a place's address parts, coordinates, distance and country details, each null until set.
 */
package com.norrilia.model.foursquare

class FoursquareLocation {
    var address: String? = null
    var crossStreet: String? = null
    /**
     * lat and lng are Float, so they keep only about seven significant digits.
     */
    var lat: Float? = null
    var lng: Float? = null
    var distance: Int? = null
    var cc: String? = null
    var city: String? = null
    var state: String? = null
    var country: String? = null
    var formattedAddress: List<String>? = null
}
