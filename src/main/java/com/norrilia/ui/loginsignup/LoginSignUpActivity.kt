package com.norrilia.ui.loginsignup

import android.support.v4.app.Fragment
import com.norrilia.base.BaseActivity
import com.norrilia.ui.loginsignup.loginregister.LoginFragment

/**
 * Sign-in and sign-up; any extras (a guest's "isGuest") reach the login screen as its arguments.
 */
class LoginSignUpActivity : BaseActivity() {

    /**
     * The check value is ignored, and every launch opens the login screen.
     */
    override fun fragmentFor(check: String?): Fragment? = LoginFragment()
}
