/*
 * Pairs the profile screen's callbacks for profile and logout results with the presenter calls
 * that request them.
 */
package com.norrilia.ui.home.myprofile

import com.norrilia.base.BaseView
import com.norrilia.model.myprofile.Data

interface ProfileContract {

    interface View : BaseView {

        fun apiSuccess(data: Data?)
        fun apiSuccessLogout()
    }

    interface Presenter {

        fun apiMyProfile()
        fun apiLogout()
    }

}
