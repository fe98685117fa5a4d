/*
 * Mutable holder tying leader and trip IDs to name, profession, description and a TripImage.
 */
package com.norrilia.model.backend

import com.norrilia.model.createtrip.TripImage

class LeaderAdd {
    var leaderId: String? = null
    var tripId: String? = null
    var name: String? = null
    var profession: String? = null
    var desc: String? = null
    var image: TripImage? = null
}
