/*
 * Declares the view callback and the presenter request that connect the past-trips screen to its
 * data loading.
 */
package com.norrilia.ui.home.otherprofile

import com.norrilia.base.BaseView
import com.norrilia.model.exploretrip.UpcomingItem

import java.util.HashMap

interface PastTripsContract {
    interface View:BaseView{
        fun apiSuccess(data: List<UpcomingItem>?)
    }

    interface Presenter{
        fun apiPastTrips(map: HashMap<String, String>)
    }
}
