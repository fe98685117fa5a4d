/*
 * Wraps a Data payload alongside a message and status code.
 */
package com.norrilia.model.travellers

data class TravellerDetails(
    val data: Data? = null,
    val message: String? = null,
    val statusCode: Int? = null
)
