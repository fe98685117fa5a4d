/*
 * Holds an optional list of trip items, null when absent.
 */
package com.norrilia.model.pasttrip

import com.norrilia.model.exploretrip.UpcomingItem

data class PastTripData(
        val activeTrips: List<UpcomingItem>? = null
)
