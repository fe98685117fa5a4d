/*
 * Wraps a list of DataItem entries with a message and statusCode; each field may be null.
 */
package com.norrilia.model.category

data class ResponseCat(
    val data: List<DataItem>? = null,
    val message: String? = null,
    val statusCode: Int? = null
)
