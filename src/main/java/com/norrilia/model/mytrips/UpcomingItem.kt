/*
 * Describes one trip used in every DataItem list; dates are plain strings and every field may be
 * null.
 */
package com.norrilia.model.mytrips

data class UpcomingItem(

	val endDate: String? = null,

	val going: Int? = null,

	val tripImages: TripImages? = null,

	val _id: String? = null,

	val title: String? = null,

	val createdBy: String? = null,

	val startDate: String? = null
)
