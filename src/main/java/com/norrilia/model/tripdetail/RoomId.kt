package com.norrilia.model.tripdetail

/**
 * The room type that a booked room refers to.
 */
class RoomId {
    var _id: String? = null
    var title: String? = null
}
