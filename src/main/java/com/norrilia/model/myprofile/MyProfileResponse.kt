/*
 * Data class pairing one profile Data with a message and status code, all defaulting to null.
 */
package com.norrilia.model.myprofile

data class MyProfileResponse(

	val data: Data? = null,

	val message: String? = null,

	val statusCode: Int? = null
)
