/*
 * Declares the calls between the trip detail screen and its presenter: the presenter runs like,
 * save, detail and cancel requests, and the view receives detail and cancel results.
 */
package com.norrilia.ui.tripdetail

import com.norrilia.base.BaseView
import com.norrilia.model.LikeData
import com.norrilia.model.tripdetail.TripData

import java.util.HashMap

interface TripDetailContract {

    interface View : BaseView {
        fun apiSuccess(data: TripData?)
        fun apiDeleteSuccess(data: LikeData?)
    }

    interface Presenter {
        fun apiLike(like: Boolean, _id: String)
        fun apiSaveTrip(like: Boolean, _id: String)
        fun apiTripDetail(map: Map<String, String?>)
        fun apiCancelTrip(_id: String)
    }
}
