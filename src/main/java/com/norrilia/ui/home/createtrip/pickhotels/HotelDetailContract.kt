/*
 * Declares the hotel-detail request the screen makes and the success callback through which its
 * result returns.
 */
package com.norrilia.ui.home.createtrip.pickhotels

import com.norrilia.base.BaseView
import com.norrilia.model.hoteldetail.HotelDetailData

interface HotelDetailContract {
    interface Presenter {
        fun apiGetDetail(map: HashMap<String, String>)
    }

    interface View : BaseView {
        fun apiSuccess(data: HotelDetailData?)

    }
}
