/*
 * Links the travellers view, which receives cancel results, to a presenter that cancels a booking
 * with a reason.
 */
package com.norrilia.ui.tripdetail.travellers

import com.norrilia.base.BaseView
import com.norrilia.model.LikeData

interface TravellerContract
{
    interface View: BaseView
    {
        fun apiSuccess(data: LikeData?)
    }
    interface Presenter
    {
        fun apiCancelTrip(bookingId:String,reason: String)
    }
}
