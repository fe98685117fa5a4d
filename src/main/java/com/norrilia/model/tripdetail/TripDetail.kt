/*
 * Wraps an optional TripData payload with a message and a status code, all nullable.
 */
package com.norrilia.model.tripdetail

data class TripDetail(
    val data: TripData? = null,
    val message: String? = null,
    val statusCode: Int? = null
)
