/*
 * Nullable trip, booking and date strings, all defaulting to null.
 */
package com.norrilia.model.backend

data class CancelTrip(

        var tripId: String? = null,
        var bookingId: String? = null,
        var dueDate: String? = null,
        var startDate: String? = null

)
