package com.norrilia.model.backend

/**
 * [PayPendingPayment] having properties for getting data to make pending payment
 *
 */
data class PayPendingPayment(

        var bookingId: String? = null,
        var tripId: String? = null,
        var amount: String? = null,
        var cardId: String? = null
)
