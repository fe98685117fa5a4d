/*
 * Wraps a list of InvitedDatum with a message and status code, all null at first.
 */
package com.norrilia.model.invitedlist

class InvitedData {


    var message: String? = null
    var data: List<InvitedDatum>? = null
    var statusCode: Int? = null

}
