/*
 * Wraps a reply's data, message and status code; every field is nullable and defaults to null.
 */
package com.norrilia.model.createtriresponse

data class Response(
    val data: Data? = null,
    val message: String? = null,
    val statusCode: Int? = null
)
