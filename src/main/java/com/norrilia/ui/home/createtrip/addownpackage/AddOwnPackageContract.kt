/*
 * Declares the view and presenter pair for this screen: the presenter uploads multipart image
 * parts and the view receives the resulting UploadImageResult.
 */
package com.norrilia.ui.home.createtrip.addownpackage

import com.norrilia.base.BaseView
import com.norrilia.model.uploadimage.UploadImageResult

import java.util.HashMap

import okhttp3.RequestBody

interface AddOwnPackageContract {

    interface View : BaseView {
        fun apiSuccessImage(data: UploadImageResult?)
    }

    interface Presenter {
        fun apiUploadImage(map: HashMap<String, RequestBody>)
    }
}
