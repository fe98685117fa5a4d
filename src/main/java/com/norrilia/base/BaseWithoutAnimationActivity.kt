/*
 * Shows only the two profile screens, through its own fragmentFor, and ends without a transition.
 */
package com.norrilia.base

import android.support.v4.app.Fragment
import com.norrilia.ui.home.myprofile.profiledetail.ProfileDetailFragment
import com.norrilia.ui.home.otherprofile.OtherProfileFragment

/**
 * The profile screens: hosted like BaseActivity's, and closed without a slide.
 */
class BaseWithoutAnimationActivity : BaseActivity() {

    override fun fragmentFor(check: String?): Fragment? = when (check) {
        "profileDetail" -> ProfileDetailFragment()
        "otherProfileDetail" -> OtherProfileFragment()
        else -> null
    }

    override fun finish() {
        super.finish()
        // Runs after BaseActivity.finish has set the slide, so the zeroes replace it and the
        // activity closes without animation.
        overridePendingTransition(0, 0)
    }
}
