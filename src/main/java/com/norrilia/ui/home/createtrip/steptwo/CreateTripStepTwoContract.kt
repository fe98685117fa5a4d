/*
 * Declares step two's view and presenter. They have the same upload, create and edit calls as step
 * one but no categories. Each call is answered by the view's matching success method, and errors
 * and loader state go through BaseView.
 */
package com.norrilia.ui.home.createtrip.steptwo

import com.norrilia.base.BaseView
import com.norrilia.model.createtrip.CreateTripBackend
import com.norrilia.model.createtriresponse.Data
import com.norrilia.model.uploadimage.UploadImageResult
import okhttp3.RequestBody

interface CreateTripStepTwoContract {

    interface View : BaseView {
        fun apiSuccessImage(data: UploadImageResult?)
        fun apiSuccessCreate(data: Data?)
        fun apiSuccessEdit(data: Data?)

    }

    interface Presenter {
        fun apiUploadImage(map: HashMap<String, RequestBody>)
        fun apiCreateTrip(dataBackend: CreateTripBackend)
        fun apiEditTrip(dataBackend: CreateTripBackend)

    }
}
