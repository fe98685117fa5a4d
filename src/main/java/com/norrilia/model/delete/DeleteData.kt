/*
 * Pairs a Leader payload with a message and status code, all nullable and defaulting to null.
 */
package com.norrilia.model.delete

import com.norrilia.model.tripdetail.Leader

data class DeleteData(
	val data: Leader? = null,
	val message: String? = null,
	val statusCode: Int? = null
)
