/*
 * Starts with HomeTripFragment in R.id.frameLayout, and each tab tap replaces the frame's
 * fragment, except create, which opens BaseActivity. On a fresh start it also reads a push's
 * "flag" extra and opens the matching BaseActivity or BaseWithoutAnimationActivity screen on top.
 * The presenter is attached in onCreate and detached in onDestroy, and its errors show against the
 * frame.
 */
package com.norrilia.ui.home

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.base.BaseWithoutAnimationActivity
import com.norrilia.model.UserData
import com.norrilia.model.followunfollow.FollowData
import com.norrilia.ui.home.chat.ChatFragment
import com.norrilia.ui.home.hometrip.HomeTripFragment
import com.norrilia.ui.home.myprofile.ProfileFragment
import com.norrilia.ui.home.notification.NotificationFragment
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.checkLoginStatus
import com.norrilia.utils.displayApiError
import com.norrilia.utils.showSomeWWerror
import kotlinx.android.synthetic.main.activity_home.*
import okhttp3.ResponseBody

/**
 * The launcher: the home tabs. Guests may browse; the tabs that need an account ask them to log in.
 */
class HomeActivity : AppCompatActivity(), HomeContract.View, View.OnClickListener {
    private val presenter = HomePresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        presenter.attachView(this)
        // All five tabs share onClick, which branches on the view id.
        listOf(tvHome, tvChat, tvCreate, tvNotification, tvProfile).forEach { it.setOnClickListener(this) }
        // A restored activity keeps the fragment that the manager brings back.
        if (savedInstanceState == null) show(HomeTripFragment())
        // A tapped push (MyFirebaseMessagingService) opens the screen that its flag names.
        if (savedInstanceState == null) pushScreen()?.let { startActivity(it) }
    }

    /** The screen that a push's flag names, with the extras under the names that the screen reads. */
    private fun pushScreen(): Intent? = when (intent.getStringExtra("flag")?.toIntOrNull()) {
        // Flag 1 opens the signed-in user's own profile from the stored USER_DATA; with nothing
        // stored, both extras are null.
        1 -> PrefsManager.get().getObject(AppConstants.USER_DATA, UserData::class.java).let { Intent(this, BaseWithoutAnimationActivity::class.java)
                .putExtra("check", "otherProfileDetail").putExtra("userId", it?._id).putExtra("userImage", it?.profilePicURL?.thumbnail) }
        // Flags 2 and 3 open the sender's profile from SENDER_ID and "image".
        2, 3 -> Intent(this, BaseWithoutAnimationActivity::class.java).putExtra("check", "otherProfileDetail")
                .putExtra("userId", intent.getStringExtra(AppConstants.SENDER_ID)).putExtra("userImage", intent.getStringExtra("image"))
        // The push's "tripId" is passed on as "id".
        4, 5, 6, 7, 8, 10, 12 -> Intent(this, BaseActivity::class.java).putExtra("check", "tripDetail").putExtra("id", intent.getStringExtra("tripId"))
        // Every push extra is copied first and "check" is set after, so it wins over any "check"
        // the push carried.
        9 -> Intent(this, BaseActivity::class.java).putExtras(intent).putExtra("check", "chatScreen")
        // Any other value, including a missing or non-numeric flag such as one toIntOrNull turns
        // into null, falls to null, and nothing opens.
        11 -> Intent(this, BaseActivity::class.java).putExtras(intent).putExtra("check", "cardListing")
        else -> null
    }

    override fun onClick(v: View?) {
        // Home is open to everyone; every other tab returns here when checkLoginStatus is false.
        if (v?.id != R.id.tvHome && !checkLoginStatus()) return
        when (v?.id) {
            R.id.tvHome -> show(HomeTripFragment())
            R.id.tvChat -> show(ChatFragment())
            R.id.tvCreate -> startActivity(Intent(this, BaseActivity::class.java).putExtra("check", "createTrip"))
            R.id.tvNotification -> show(NotificationFragment())
            R.id.tvProfile -> show(ProfileFragment())
        }
    }

    private fun show(fragment: Fragment) {
        // Replaced without a back stack, so Back leaves the activity rather than returning to the
        // previous tab.
        supportFragmentManager.beginTransaction().replace(R.id.frameLayout, fragment).commit()
    }

    override fun apiSuccess(data: FollowData?) {
    }

    override fun showLoader(isLoading: Boolean) {
    }

    override fun apiError(errorBody: ResponseBody?) {
        displayApiError(errorBody, frameLayout)
    }

    override fun apiFaliure() {
        frameLayout.showSomeWWerror()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }
}
