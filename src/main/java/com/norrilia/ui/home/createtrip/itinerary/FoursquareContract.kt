/*
 * Defines the calls between a Foursquare places screen and its presenter: one places fetch and one
 * image upload, each answered through its own view callback.
 */
package com.norrilia.ui.home.createtrip.itinerary

import com.norrilia.base.BaseView
import com.norrilia.model.foursquare.MainPojo
import com.norrilia.model.uploadimage.UploadImageResult

import java.util.HashMap

import okhttp3.RequestBody

interface FoursquareContract {
    interface View : BaseView {
        fun apiSuccess(data: MainPojo?)
        fun apiSuccessImage(data: UploadImageResult?)
    }

    interface Presenter {
        fun apiGetPlaces(section: String, latLng: String)
        fun apiUploadImage(map: HashMap<String, RequestBody>)
    }
}
