/*
 * Describes one accommodation option; cost may be null, while the three counts default to 0.
 */
package com.norrilia.model.hoteldetail

class Accomodation {
    var cost: Int? = null
    var availableCount: Int = 0
    var accomodateCount: Int = 0
    var rooms: Int = 0
    var _id: String? = null
    var title: String? = null
    var description: String? = null
}
