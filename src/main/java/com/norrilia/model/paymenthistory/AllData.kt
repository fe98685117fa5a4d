/*
 * Mutable record for one payment entry, tying a transaction to a trip and a person; every field
 * starts null.
 */
package com.norrilia.model.paymenthistory

import com.norrilia.model.createtrip.TripImage
import com.norrilia.model.tripdetail.ProfilePicURL

class AllData {
    var trxId: String? = null
    /**
     * Amounts are Float values, null until set.
     */
    var amountPaid: Float? = null
    var totalAmount: Float? = null
    var createdAt: String? = null
    var tripId: String? = null
    var title: String? = null
    var fullName: String? = null
    var profilePicURL: ProfilePicURL? = null
    var tripImages: List<TripImage>? = null
}
