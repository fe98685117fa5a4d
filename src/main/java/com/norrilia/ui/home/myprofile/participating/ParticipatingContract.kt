/*
 * Pairs a view that receives booked-trip pages and cancel results with a presenter that requests
 * them, and each presenter call is answered on the matching view method.
 */
package com.norrilia.ui.home.myprofile.participating

import com.norrilia.base.BaseView
import com.norrilia.model.backend.CancelTrip
import com.norrilia.model.followunfollow.FollowData
import com.norrilia.model.triplisting.DataItem

interface ParticipatingContract {

    interface View : BaseView {
        fun apiSuccess(data: List<DataItem>?)
        fun apiSuccessCancel(data: FollowData?)
    }

    interface Presenter {
        fun apiGetBookedTrips(pageNo: String)
        fun apiCancelTrip(data: CancelTrip)
    }

}
