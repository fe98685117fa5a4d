/*
 * Room option; accomodateCount is a String, unlike Int roomPrice and totalRooms.
 */
package com.norrilia.model.createtrip

class Room {
    var roomPrice:Int?=null
    var roomId:String?=null
    var title:String?=null
    var description:String?=null
    var accomodateCount:String?=null
    var totalRooms:Int?=null
}
