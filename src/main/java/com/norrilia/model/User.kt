/*
 * Immutable user response bundling UserData with a message and status code, all null by default.
 */
package com.norrilia.model

data class User(val data: UserData? = null,

                       val message: String? = null,

                       val statusCode: Int? = null)
