/*
 * Mutable record for one user result; isInvited defaults to false, every other field to null.
 */
package com.norrilia.model.searchuser

import com.norrilia.model.ProfilePicURL

class SearchUserData {
    var _id: String? = null
    var fullName: String? = null
    var profilePicURL: ProfilePicURL? = null
    var isInvited: Boolean = false
}
