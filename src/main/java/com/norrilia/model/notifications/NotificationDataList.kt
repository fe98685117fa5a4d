/*
 * Describes one notification entry, linking a sender, a booking and a trip with amount,
 * installment, date, type and flag details.
 */
package com.norrilia.model.notifications

import com.norrilia.model.chatsummary.SenderId

class NotificationDataList {
    var _id: String? = null
    var leftAmount1: String? = null

    var leftInstallments: Int? = null

    var leftAmount: String? = null

    var senderId: SenderId? = null

    var __v: Int? = null

    var bookingId: String? = null

    var registrationDate: String? = null

    var description: String? = null

    var type: String? = null

    var flag: Int? = null

    var tripId: TripId? = null

    /**
     * This is the only field here that starts as false instead of null, though it still accepts
     * null.
     */
    var is_loader:Boolean? = false
}
