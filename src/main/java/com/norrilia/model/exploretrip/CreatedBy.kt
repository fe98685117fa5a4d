/*
 * Describes a creator by id and full name, with a profile picture typed as the tripdetail image
 * item.
 */
package com.norrilia.model.exploretrip

import com.norrilia.model.tripdetail.TripImagesItem

data class CreatedBy(
	val profilePicURL: TripImagesItem?=null,
	val fullName: String?=null,
	val _id: String?=null
)
