/*
 * Holds one trip record as an immutable data class: dates, destination, pricing, privacy flags,
 * group size, and lists of ItineraryItem and TripImagesItem entries.
 */
package com.norrilia.model.createtriresponse

/**
 * Every property is nullable with a null default, so an instance can be built from any subset of
 * fields; dates stay unparsed Strings.
 */
data class Data(
	val likedBy: List<Any>? = null,
	val endDate: String? = null,
	val destination: String? = null,
	val description: String? = null,
	val itinerary: List<ItineraryItem>? = null,
	val isPrivate: Boolean? = null,
	val title: String? = null,
	val createdOn: String? = null,
	val downPaymentPercent: Int? = null,
	val isDeleted: Boolean? = null,
	val isFree: Boolean? = null,
	val price: Int? = null,
	val V: Int? = null,
	val travellersInfo: String? = null,
	val comments: List<Any>? = null,
	val paymentMode: String? = null,
	val welcomeMessage: String? = null,
	val invited: List<Any>? = null,
	val tripImages: List<TripImagesItem>? = null,
	val itemsIncluded: List<String>? = null,
	val placeIncluded: List<String>? = null,
	val createdBy: String? = null,
	val groupSize: Int? = null,
	val _id: String? = null,
	val category: List<String>? = null,
	val startDate: String? = null
)
