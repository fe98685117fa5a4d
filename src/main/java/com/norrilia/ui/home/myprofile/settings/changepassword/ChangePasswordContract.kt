/*
 * Defines the change-password exchange: the presenter takes the old and new passwords, and the
 * view receives the response body, which may be null.
 */
package com.norrilia.ui.home.myprofile.settings.changepassword

import com.norrilia.base.BaseView
import com.norrilia.model.LikePojo

interface ChangePasswordContract {

    interface View : BaseView {
        fun apiSuccess(body: LikePojo?)
    }

    interface Presenter {
        fun apiChangePassword(oldPassword: String, newPassword: String)
    }

}
