/*
 * Data class whose list reference is fixed but whose list contents can change.
 */
package com.norrilia.model.instaimages

import com.norrilia.model.exploretrip.TripImagesItem

data class InstaImages(

	val data: MutableList<TripImagesItem>? = null,

	val message: String? = null,

	val statusCode: Int? = null
)
