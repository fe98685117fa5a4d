/*
 * One pick with images and an id; is_loader alone is mutable, defaulting to false.
 */
package com.norrilia.model.toppicks

data class TopPicksData(val tripImages : TripImages? = null,
		  var is_loader: Boolean? = false,
		  val _id: String? = null)
