/*
 * Pairs a nullable trip item list with a message and status code.
 */
package com.norrilia.model.pasttrip

import com.norrilia.model.exploretrip.UpcomingItem

data class PastTripResponse(
        val data: List<UpcomingItem>? = null,
        val message: String? = null,
        val statusCode: Int? = null
)
