/*
 * Holds one upcoming trip with a list of this package's TripImagesItem; every field is nullable
 * and defaults to null.
 */
package com.norrilia.model.exploretrip

data class UpcomingItem(

    val comments: Int? = null,

    val endDate: String? = null,

    val going: List<GoingData>? = null,

    var likedBy: Int? = null,

    var isLiked: Boolean? = null,

    val tripImages: List<TripImagesItem>? = null,

    val title: String? = null,

    val createdBy: CreatedBy? = null,

    val price: String? = null,

    val minPrice: String? = null,

    var isSaved: Boolean? = null,

    val spotLeft: Int? = null,

    val _id: String? = null,

    val startDate: String? = null
)
