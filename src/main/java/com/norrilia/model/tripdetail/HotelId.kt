/*
 * Holds an _id plus cover pictures and a name, all nullable and mutable.
 */
package com.norrilia.model.tripdetail

class HotelId {
    var _id: String?=null
    var coverPic: List<ProfilePicURL>?=null
    var name: String?=null
}
