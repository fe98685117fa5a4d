/*
 * Hotel package holding dates and rooms; rooms starts empty, never null.
 */
package com.norrilia.model.createtrip

class PackagesBackend {
    var hotelId:String?=null
    var startDate:String?=null
    var endDate:String?=null
    var rooms=ArrayList<Room>()
}
