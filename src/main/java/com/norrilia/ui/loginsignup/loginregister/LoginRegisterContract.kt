/*
 * Ties the login screen's success callback to the presenter call that submits the login or sign-up
 * map.
 */
package com.norrilia.ui.loginsignup.loginregister

import com.norrilia.base.BaseView
import com.norrilia.model.UserData

import java.util.HashMap

interface LoginRegisterContract {

    interface View : BaseView {
        fun apiSuccess(data: UserData?)
    }

    interface Presenter {
        fun loginApi(map: HashMap<String, String>)
    }
}
