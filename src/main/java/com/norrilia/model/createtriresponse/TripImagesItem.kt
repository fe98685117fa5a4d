/*
 * Holds the thumbnail, original and id strings for one image, each defaulting to null when absent.
 */
package com.norrilia.model.createtriresponse

data class TripImagesItem(
    val thumbnail: String? = null,
    val original: String? = null,
    val _id: String? = null
)
