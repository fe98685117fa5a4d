/*
 * Wraps the trending/upcoming Data with a message and status code, all defaulting to null.
 */
package com.norrilia.model.exploretrip

data class ExploreResponse(
	val data: Data?=null,
	val message: String?=null,
	val statusCode: Int?=null
)
