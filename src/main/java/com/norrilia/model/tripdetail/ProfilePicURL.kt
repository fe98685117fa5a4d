/*
 * Pairs an optional thumbnail and original picture reference, both null by default.
 */
package com.norrilia.model.tripdetail

data class ProfilePicURL(
    val thumbnail: String? = null,
    val original: String? = null
)
