/*
 * Declares the settings screen's logout request and its success callback to the view.
 */
package com.norrilia.ui.home.myprofile.settings

import com.norrilia.base.BaseView

interface SettingsContract {

    interface View : BaseView {
        fun apiSuccess()
    }

    interface Presenter {
        fun apiLogout()
    }
}
