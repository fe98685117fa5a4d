/*
 * Mutable holder for a user's optional full name, email and _id values.
 */
package com.norrilia.model.tripdetail

class UserId {
    var fullName: String? = null

    var email: String? = null

    var _id: String? = null

}
