/*
 * Wraps a nullable list of HotelData with a message and status code.
 */
package com.norrilia.model.hotellisting

class HotelListing {

    var message: String? = null

    var data: List<HotelData>? = null

    var statusCode: Int? = null
}
