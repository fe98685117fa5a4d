/*
 * Mutable record of an invitation's contact details, inviter, mode, time, status and linked
 * UserId, all nullable.
 */
package com.norrilia.model.tripdetail

class InvitedNew {
    var _id: String? = null
    var countryCode: String? = null
    var email: String? = null
    var invitedBy: String? = null
    var invitedMode: Int? = null
    var invitedOn: String? = null
    var mobileNo: String? = null
    var status: String? = null
    var userId: UserId? = null
}
