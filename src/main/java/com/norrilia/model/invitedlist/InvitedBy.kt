/*
 * Holds an id, full name and picture using the tripdetail ProfilePicURL type, unlike HotelData.
 */
package com.norrilia.model.invitedlist

import com.norrilia.model.tripdetail.ProfilePicURL

class InvitedBy {

    var _id: String? = null
    var fullName: String? = null
    var profilePicURL: ProfilePicURL? = null

}
