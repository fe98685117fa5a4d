/*
 * Declares the view callbacks and presenter request used by the forgot-password dialog.
 */
package com.norrilia.ui.loginsignup.forgotpassword

import com.norrilia.base.BaseView
import com.norrilia.model.LikeData

interface ForgotPasswordContract{
    interface View: BaseView {
        fun apiSuccess(data: LikeData?)
    }

    interface Presenter{
        fun apiForgot(email:String)
    }
}
