/*
 * Immutable pair of thumbnail and original picture URLs, each defaulting to an empty string.
 */
package com.norrilia.model

data class ProfilePicURL (
    val thumbnail: String = ""
    ,val original: String = ""
)
