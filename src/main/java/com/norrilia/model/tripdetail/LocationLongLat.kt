/*
 * Holds a coordinate list and a type string, both nullable.
 */
package com.norrilia.model.tripdetail

class LocationLongLat {
    var coordinates: List<Float>? = null
    var type: String? = null
}
