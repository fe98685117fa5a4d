/*
 * Defines the contract between the pick-hotels screen and its presenter. The presenter fetches
 * hotels from query parameters and a refresh flag, or uploads a package, and the view receives the
 * results through three success callbacks.
 */
package com.norrilia.ui.home.createtrip.pickhotels

import com.norrilia.base.BaseView
import com.norrilia.model.createtriresponse.Data
import com.norrilia.model.hotellisting.HotelData
import com.norrilia.model.tripdetail.Leader
import com.norrilia.model.uploadpackage.UploadPackageMain

interface PickHotelsContract {
    interface View : BaseView {
        fun apiSuccess(data: List<HotelData>?)
        fun apiSuccessPackage(data: Leader?)
        fun apiSuccessCreate(data: Data?)
    }

    interface Presenter {
        fun apiGetHotels(
            map: HashMap<String, String>,
            refresh: Boolean
        )

        fun apiAddPackage(dataBackend: UploadPackageMain)

    }
}
