/*
 * Holds a trip id, title, InvitedBy and TripImages, all nullable; only is_loader starts non-null,
 * as false.
 */
package com.norrilia.model.invitedlist

import com.norrilia.model.mytrips.TripImages

class InvitedDatum {

    var _id: String? = null
    var title: String? = null
    var invitedBy: InvitedBy? = null
    var tripImages: TripImages? = null

    var is_loader: Boolean = false
}
