/*
 * Describes a going user; isFollowing is nullable but defaults to false, while the other fields
 * default to null.
 */
package com.norrilia.model.exploretrip

data class GoingData(
	val _id: String?=null,
	val fullName: String?=null,
	val isFollowing: Boolean?=false,
	val profilePicURL: TripImagesItem?=null
)
