/*
 * Image links for a trip, thumbnail and original, plus media type, all nullable.
 */
package com.norrilia.model.triplisting

data class TripImages(val thumbnail: String? = null,
                      val original: String? = null,
                      val mediaType: String? = null)
