/*
 * Declares both sides of step one. The presenter starts category, image-upload, create and edit
 * requests. The view gets each result through its matching success method, and gets errors and
 * loader state through BaseView.
 */
package com.norrilia.ui.home.createtrip.stepone

import com.norrilia.base.BaseView
import com.norrilia.model.category.DataItem
import com.norrilia.model.createtrip.CreateTripBackend
import com.norrilia.model.createtriresponse.Data
import com.norrilia.model.uploadimage.UploadImageResult
import okhttp3.RequestBody

interface CreateTripStepOneContract {

    interface View : BaseView {
        fun apiSuccessCat(data: List<DataItem>?)

        fun apiSuccessImage(data: UploadImageResult?)

        fun apiSuccessCreate(data: Data?)

        fun apiSuccessEdit(data: Data?)
    }

    interface Presenter {
        fun apiGetCategories()

        fun apiUploadImage(map: HashMap<String, RequestBody>)

        fun apiCreateTrip(dataBackend: CreateTripBackend)

        fun apiEditTrip(dataBackend: CreateTripBackend)
    }
}
