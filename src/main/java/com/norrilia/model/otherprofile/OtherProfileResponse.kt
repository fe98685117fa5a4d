/*
 * Top-level response wrapping a Data payload with a message and a status code.
 */
package com.norrilia.model.otherprofile

data class OtherProfileResponse(

    val data: Data? = null,

    val message: String? = null,

    val statusCode: Int? = null
)
