/*
 * Pairs a presenter that requests trending locations with a view that receives the string results.
 */
package com.norrilia.ui.home.hometrip

import com.norrilia.base.BaseView

interface SearchTripsContract {
    interface View : BaseView {
        fun apiSuccess(data: List<String>?)
    }

    interface Presenter {
        fun apiTrendingLocations()
    }
}
