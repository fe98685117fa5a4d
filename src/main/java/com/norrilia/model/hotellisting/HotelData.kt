/*
 * Holds a hotel's id, address, name and cover pictures, all nullable.
 */
package com.norrilia.model.hotellisting

import com.norrilia.model.ProfilePicURL

class HotelData {

    var _id: String? = null
    var address: String? = null
    var name: String? = null

    var coverPic: List<ProfilePicURL>? = null


}
