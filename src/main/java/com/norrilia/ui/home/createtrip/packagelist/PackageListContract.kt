/*
 * Pairs a presenter that sends TripData through apiAddPackage with a view that receives a nullable
 * Leader.
 */
package com.norrilia.ui.home.createtrip.packagelist

import com.norrilia.base.BaseView
import com.norrilia.model.tripdetail.Leader
import com.norrilia.model.tripdetail.TripData

interface PackageListContract {
    interface View : BaseView {

        fun apiSuccessPackage(data: Leader?)

    }

    interface Presenter {
        fun apiAddPackage(dataBackend: TripData)

    }
}
