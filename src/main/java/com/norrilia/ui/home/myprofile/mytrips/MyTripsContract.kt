/*
 * Defines the My Trips view, which receives a DataItem result, and the presenter, which starts the
 * request.
 */
package com.norrilia.ui.home.myprofile.mytrips

import com.norrilia.base.BaseView
import com.norrilia.model.mytrips.DataItem

interface MyTripsContract
{
    interface View : BaseView
    {
        fun apiSuccess(data: DataItem?)

    }

    interface Presenter
    {
        fun apiMyTrips()
    }
}
