/*
 * Describes one trip image at several sizes; every field is nullable, and mediaType defaults to
 * Image.
 */
package com.norrilia.model.exploretrip

data class TripImagesItem(

    val thumbnail: String? = null,

    val thumbnail300: String? = null,

    val original: String? = null,

    val mediaType: String? = "Image",

    val _id: String? = null,

    val type: String? = null
)
