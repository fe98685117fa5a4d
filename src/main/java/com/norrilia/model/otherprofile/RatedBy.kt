/*
 * Identifies who wrote a review by id, full name and profile picture.
 */
package com.norrilia.model.otherprofile

import com.norrilia.model.tripdetail.ProfilePicURL

class RatedBy {

    var _id: String? = null

    var fullName: String? = null

    var profilePicURL: ProfilePicURL? = null
}
