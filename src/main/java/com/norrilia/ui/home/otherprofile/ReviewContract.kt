/*
 * Declares the view callback for one loaded review and the presenter request that fetches it with
 * a query map.
 */
package com.norrilia.ui.home.otherprofile

import com.norrilia.base.BaseView
import com.norrilia.model.otherprofile.ReviewItem

import java.util.HashMap

interface ReviewContract {

    interface View:BaseView{
        fun apiSuccess(data: ReviewItem?)
    }

    interface Presenter{
        fun apiReview(map: HashMap<String, String>)
    }
}
