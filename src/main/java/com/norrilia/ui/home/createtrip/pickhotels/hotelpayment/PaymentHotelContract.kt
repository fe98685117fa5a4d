/*
 * Declares the callbacks the hotel payment screen receives and the calls it makes on its
 * presenter, which sends either a trip-creation request or an add-card request.
 */
package com.norrilia.ui.home.createtrip.pickhotels.hotelpayment

import com.norrilia.base.BaseView
import com.norrilia.model.createtrip.CreateTripBackend
import com.norrilia.model.createtriresponse.Data
import com.norrilia.model.payment.Datum

import java.util.HashMap

interface PaymentHotelContract {
    interface View : BaseView {
        fun apiSuccessCreate(data: Data?)
        fun apiSuccessCard(data: List<Datum>)
    }

    interface Presenter {
        fun apiCreateTrip(dataBackend: CreateTripBackend)
        fun apiAddCard(addCard: HashMap<String, String>)
    }
}
