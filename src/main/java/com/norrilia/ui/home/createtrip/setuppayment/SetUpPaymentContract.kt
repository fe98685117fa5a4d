/*
 * Pairs a view that receives create-trip response data with a presenter that starts trip creation
 * from a CreateTripBackend.
 */
package com.norrilia.ui.home.createtrip.setuppayment

import com.norrilia.base.BaseView
import com.norrilia.model.createtrip.CreateTripBackend
import com.norrilia.model.createtriresponse.Data

interface SetUpPaymentContract {
    interface View: BaseView {
        fun apiSuccess(data: Data?)
    }
    interface Presenter {
        fun apiCreateTrip(dataBackend: CreateTripBackend)
    }
}
