/*
 * Mutable itinerary stop whose nullable fields all start null until set.
 */
package com.norrilia.model.createtrip

class Itinerary {
    var day: Int? = null
    var time: String? = null
    var venue: String? = null
    var image: String? = null
    var description: String? = null

    var transport:String?=null
}
