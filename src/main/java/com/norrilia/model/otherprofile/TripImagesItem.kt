/*
 * Media entry with thumbnail, original and mediaType strings; as a data class, two entries with
 * equal fields compare equal.
 */
package com.norrilia.model.otherprofile

data class TripImagesItem(

    val thumbnail: String? = null,

    val original: String? = null,

    val mediaType: String? = null
)
