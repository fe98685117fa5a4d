/*
 * Each presenter call has its own view result: apiTripDetail answers through apiSuccess with
 * TripData, and apiPublishTrip and apiAddPackage answer through apiSuccessPublish and
 * apiSuccessPackage, both with a Leader.
 */
package com.norrilia.ui.home.createtrip.checklist

import com.norrilia.base.BaseView
import com.norrilia.model.tripdetail.Leader
import com.norrilia.model.tripdetail.TripData

/**
 * Contract between the create-trip checklist screen and its presenter.
 */
interface CheckListContract {
    interface View : BaseView {

        fun apiSuccess(data: TripData?)

        fun apiSuccessPublish(data: Leader?)

        fun apiSuccessPackage(data: Leader?)
    }

    interface Presenter {
        fun apiTripDetail(map: HashMap<String, String>)

        fun apiPublishTrip(dataBackend: TripData)

        fun apiAddPackage(dataBackend: TripData)
    }
}
