/*
 * Defines an itinerary screen's contract: the presenter sends a CreateTripBackend to add an
 * itinerary, and the view receives a DeleteData result.
 */
package com.norrilia.ui.home.createtrip.itinerary

import com.norrilia.base.BaseView
import com.norrilia.model.createtrip.CreateTripBackend
import com.norrilia.model.delete.DeleteData

interface ItineraryContract {
    interface View : BaseView {
        fun apiSuccess(body: DeleteData?)
    }



    interface Presenter {
        fun apiAddItinerary(newModel: CreateTripBackend)
    }

}
