/*
 * Pairs a profile setup view with its presenter. The presenter takes string fields or multipart
 * RequestBody parts, and the view receives the resulting UserData or UploadImageResult.
 */
package com.norrilia.ui.loginsignup.setupprofile

import com.norrilia.base.BaseView
import com.norrilia.model.UserData
import com.norrilia.model.uploadimage.UploadImageResult
import okhttp3.RequestBody

interface ProfileSetUpContract {
    interface View : BaseView {
        fun apiSuccess(data: UserData?)
        fun apiSuccessImage(data: UploadImageResult?)
    }

    interface Presenter {
        fun apiProfileSetUp(map: HashMap<String, String>)
        fun apiUploadImage(map: HashMap<String, RequestBody>)
    }
}
