/*
 * Holds a trip id plus images typed by the tripdetail TripImagesItem, not the otherprofile class
 * of the same name.
 */
package com.norrilia.model.notifications

import com.norrilia.model.tripdetail.TripImagesItem

class TripId {

    var _id: String? = null

    var tripImages: List<TripImagesItem>? = null
}
