/*
 * Pairs an edit-profile view with its presenter: the presenter sends text fields or image request
 * bodies, and results come back through the view's matching success callback.
 */
package com.norrilia.ui.home.myprofile.editprofile

import com.norrilia.base.BaseView
import com.norrilia.model.UserData
import com.norrilia.model.uploadimage.UploadImageResult

import java.util.HashMap

import okhttp3.RequestBody

interface EditProfileContract {

    interface View : BaseView {
        fun apiSuccess(data: UserData?)
        fun apiSuccessImage(data: UploadImageResult?)
    }

    interface Presenter {
        fun apiEditProfile(map: HashMap<String, String>)
        fun apiUploadImage(map: HashMap<String, RequestBody>)
    }
}
