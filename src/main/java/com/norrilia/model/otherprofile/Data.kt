/*
 * Profile payload of active trips, profile details and Instagram media typed only as Any?, so
 * callers must check each item's type.
 */
package com.norrilia.model.otherprofile

import com.norrilia.model.exploretrip.UpcomingItem

data class Data(

    val activeTrips: List<UpcomingItem>? = null,

    val profileData: ProfileData? = null,

    val instagramMedia: List<Any?>? = null
)
