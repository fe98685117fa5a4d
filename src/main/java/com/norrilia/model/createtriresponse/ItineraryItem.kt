/*
 * Describes one itinerary entry nested in Data, with nullable venue, time, transport and
 * day-number fields.
 */
package com.norrilia.model.createtriresponse

data class ItineraryItem(
	val image: String? = null,
	val venue: String? = null,
	val description: String? = null,
	val transport: String? = null,
	val time: String? = null,
	val _id: String? = null,
	val day: Int? = null
)
