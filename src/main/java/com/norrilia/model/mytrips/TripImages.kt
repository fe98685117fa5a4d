/*
 * Holds thumbnail and original image strings plus a media type, all optional.
 */
package com.norrilia.model.mytrips

data class TripImages(

	val thumbnail: String? = null,

	val original: String? = null,

	val mediaType: String? = null
)
