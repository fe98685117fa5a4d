package com.norrilia

import android.content.Intent
import com.norrilia.ui.home.HomeActivity
import com.norrilia.ui.loginsignup.LoginSignUpActivity
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    init {
        Stub.backend
    }

    @Test
    fun guestAskedToLogInFromProfileTab() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tvProfile.tap()
        tapDialogButton()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(LoginSignUpActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("isGuest", false))
    }
}
