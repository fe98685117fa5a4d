/*
 * Splits trips into current, past, upcoming and unpublished lists, each optional.
 */
package com.norrilia.model.mytrips

data class DataItem(

	val current: List<UpcomingItem>? = null,

	val past: List<UpcomingItem>? = null,

	val upcoming: List<UpcomingItem>? = null,

	val unpublished: List<UpcomingItem>? = null
)
