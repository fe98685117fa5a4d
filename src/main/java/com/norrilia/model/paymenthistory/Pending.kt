/*
 * Mutable record for one pending payment on a trip, carrying amounts, remaining installments,
 * dates and images; every field defaults to null.
 */
package com.norrilia.model.paymenthistory

import com.norrilia.model.createtrip.TripImage
import com.norrilia.model.tripdetail.ProfilePicURL

class Pending {
    var amountPaid: Float? = null
    var leftInstallments: Int? = null
    var createdBy: String? = null
    var profilePicURL: ProfilePicURL? = null
    var totalAmount: Float? = null
    var leftAmount: Float? = null
    var leftAmount1: Float? = null
    var leftAmount2: Float? = null
    var _id: String? = null
    var type: String? = null
    var tripId: String? = null
    var fullName: String? = null
    var title: String? = null
    /**
     * Dates stay as raw strings and are not parsed here.
     */
    var startDate: String? = null
    var dueDate: String? = null
    var tripImages: List<TripImage>? = null
}
