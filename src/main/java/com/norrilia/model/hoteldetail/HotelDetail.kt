/*
 * Holds a status code, a message and a HotelDetailData payload, each null until set.
 */
package com.norrilia.model.hoteldetail

class HotelDetail {
    var statusCode: Int? = null
    var data: HotelDetailData? = null
    var message: String? = null
}
