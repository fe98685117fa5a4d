/*
 * Mutable holder of optional image references in several sizes, plus a media type.
 */
package com.norrilia.model.tripdetail

data class TripImagesItem(
    var thumbnail: String? = null,
    var original: String? = null,
    var thumbnail300: String? = null,
    var mediaType: String? = null
)
