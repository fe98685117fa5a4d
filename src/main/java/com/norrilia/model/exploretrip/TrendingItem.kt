/*
 * Holds one trending trip entry; its single image uses the tripdetail TripImagesItem, not this
 * package's.
 */
package com.norrilia.model.exploretrip

import com.norrilia.model.tripdetail.TripImagesItem

data class TrendingItem(

    val createdBy: CreatedBy? = null,

    val tripImages: TripImagesItem? = null,

    val _id: String? = null,

    val fullName: String? = null,

    val title: String? = null
)
