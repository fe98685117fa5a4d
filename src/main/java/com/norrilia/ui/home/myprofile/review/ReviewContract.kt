/*
 * Defines the view callback that receives ReviewData and the presenter call that starts loading
 * reviews.
 */
package com.norrilia.ui.home.myprofile.review

import com.norrilia.base.BaseView
import com.norrilia.model.myreviews.ReviewData

interface ReviewContract {
    interface View : BaseView {
        fun apiSuccess(data: ReviewData?)
    }

    interface Presenter {
        fun apiMyReviews()
    }
}
