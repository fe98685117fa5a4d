/*
 * Pairs the four trip lists with a message and status code.
 */
package com.norrilia.model.mytrips

data class MyTripsResponse(

	val data: DataItem? = null,

	val message: String? = null,

	val statusCode: Int? = null
)
