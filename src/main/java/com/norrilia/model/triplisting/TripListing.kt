/*
 * Wraps a list of trip entries with a message and status code.
 */
package com.norrilia.model.triplisting

data class TripListing(val data: List<DataItem>? = null,
                       val message: String? = null,
                       val statusCode: Int? = null)
