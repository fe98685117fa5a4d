/*
 * Groups DivisionList entries under a date string and a day number that starts at 0.
 */
package com.norrilia.model.foursquare

class ItineararyBackend {

    var date: String? = null
    var day: Int = 0
    val division: ArrayList<DivisionList> = ArrayList()
}
