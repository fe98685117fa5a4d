/*
 * Pairs a referral id with one Venue and a list of Tip entries, all nullable.
 */
package com.norrilia.model.foursquare

class FourSquareItem {
    var referralId: String? = null
    var venue: Venue? = null
    var tips: List<Tip>? = null
}
