/*
 * Pairs the saved-trips view callbacks with the presenter requests behind them: fetching a page
 * and saving one trip.
 */
package com.norrilia.ui.home.myprofile.savedtrips

import com.norrilia.base.BaseView
import com.norrilia.model.triplisting.DataItem

interface SavedTripsContract {
    interface View : BaseView{
        fun apiSuccess(data: List<DataItem>?)
        fun apiRemoveSuccess()
    }
    interface Presenter{
        fun apiGetSavedTrips(pageNo: String)
        fun apiSaveTrip(_id: String)
    }
}
