/*
 * Immutable holder of four nullable strings describing one trip image and its media type.
 */
package com.norrilia.model.toppicks

data class TripImages(val thumbnail: String? = null,
		      val original: String? = null,
		      val thumbnail300: String? = null,
		      val mediaType: String? = null)
