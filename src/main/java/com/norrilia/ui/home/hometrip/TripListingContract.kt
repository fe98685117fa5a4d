/*
 * Pairs a presenter that takes trip-list query parameters with a view that receives the loaded,
 * possibly null, items.
 */
package com.norrilia.ui.home.hometrip

import com.norrilia.base.BaseView
import com.norrilia.model.triplisting.DataItem
import java.util.HashMap

interface TripListingContract {

    interface Presenter {
        fun apiTripList(map: HashMap<String, String?>)
    }

    interface View : BaseView {
        fun apiSuccess(data: List<DataItem?>?)
    }
}
