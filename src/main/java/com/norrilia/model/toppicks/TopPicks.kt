/*
 * Wraps a nullable list of TopPicksData with a message and status code.
 */
package com.norrilia.model.toppicks

data class TopPicks(val data: List<TopPicksData>? = null,
		    val message: String? = null,
		    val statusCode: Int? = null)
