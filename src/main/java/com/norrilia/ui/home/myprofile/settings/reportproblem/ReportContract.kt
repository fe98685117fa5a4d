/*
 * Defines the report screen's contract: the presenter takes a text form map or a multipart image
 * map, and the view gets one success callback for each call.
 */
package com.norrilia.ui.home.myprofile.settings.reportproblem

import com.norrilia.base.BaseView
import com.norrilia.model.uploadimage.UploadImageResult

import java.util.HashMap

import okhttp3.RequestBody

interface ReportContract {

    interface View: BaseView {
        fun apiSuccess()
        fun apiSuccessImage(data: UploadImageResult?)
    }

    interface Presenter{
        fun apiReport(map: HashMap<String, String>)
        fun apiUploadImage(map: HashMap<String, RequestBody>)
    }



}
