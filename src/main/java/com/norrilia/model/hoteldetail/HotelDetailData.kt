/*
 * Holds a hotel's id, name, address, date range, cover pictures and accommodation list.
 */
package com.norrilia.model.hoteldetail

import com.norrilia.model.ProfilePicURL

class HotelDetailData {
    var coverPic: List<ProfilePicURL>? = null
    /**
     * Starts at -1, which is not a valid list index, until a real position is assigned.
     */
    var position: Int = -1
    var _id: String? = null
    var address: String? = null
    var name: String? = null
    var startDate: String? = null
    var endDate: String? = null
    var accomodation: List<Accomodation>? = null
}
