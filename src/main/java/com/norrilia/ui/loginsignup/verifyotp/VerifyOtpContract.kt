/*
 * Defines the screen callbacks and the actions for verifying or resending a one-time code; the
 * presenter reads the token itself.
 */
package com.norrilia.ui.loginsignup.verifyotp

import com.norrilia.base.BaseView
import com.norrilia.model.UserData

interface VerifyOtpContract {
    interface View : BaseView {
        fun apiSuccess(data: UserData?)
        fun apiResendSuccess(data: UserData?)
    }

    interface Presenter {
        fun apiVerifyOtp(otp: String)
        fun apiResendOtp()
    }
}
