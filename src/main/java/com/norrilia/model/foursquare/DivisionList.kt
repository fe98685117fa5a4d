/*
 * Holds one itinerary entry's venue, time, description and transport details.
 */
package com.norrilia.model.foursquare

import com.norrilia.model.tripdetail.ProfilePicURL

class DivisionList {

    var venue: String? = null
    var time: String? = null
    var description: String? = null
    /**
     * Starts false, so an entry counts as not transport unless it is set.
     */
    var isTransport = false
    var transMode: String? = null
    /**
     * The list reference is a val: callers add images to it rather than replace it.
     */
    val image = ArrayList<ProfilePicURL>()
}
