/*
 * Exercises the home screen's profile tab and every screen it opens against the backend object in
 * Stub.backend, checking both what the views show and what the backend stored. The screens covered
 * are the profile detail and its edit form, my trips, saved trips, reviews, settings, password
 * change, problem reports, contact and the payout account page. Most tests begin with profileTab,
 * which signs a fresh user in and opens the tab, and keeps the home controller so later steps can
 * pause and resume it. Screens started by a tap are rebuilt from their recorded intent through
 * opened. Backend tables are read inside synchronized(backend), the lock the tests also hold when
 * they write to it.
 */
package com.norrilia

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.facebook.AccessToken
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.hbb20.CountryCodePicker
import com.norrilia.base.BaseActivity
import com.norrilia.base.BaseWithoutAnimationActivity
import com.norrilia.model.UserData
import com.norrilia.stub.str
import com.norrilia.ui.home.HomeActivity
import com.norrilia.ui.home.myprofile.mytrips.CurrentFragment
import com.norrilia.ui.home.myprofile.mytrips.PastFragment
import com.norrilia.ui.home.myprofile.mytrips.UnPublishFragment
import com.norrilia.ui.home.myprofile.mytrips.UpcomingFragment
import com.norrilia.ui.loginsignup.LoginSignUpActivity
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MyProfileTest : AppTest() {
    /**
     * The same backend instance that Stub's calls talk to, so rows created through Stub.call are
     * visible here.
     */
    private val backend = Stub.backend
    /**
     * A getter, so each use asks PrefsManager.get() again rather than holding one instance.
     */
    private val prefs get() = PrefsManager.get()
    /**
     * The full authorization value as Stub returns it, including the "bearer " prefix, which is
     * stripped before looking the token up in backend.tokens.
     */
    private lateinit var token: String
    /**
     * The backend id of the signed-in user, used as the key into backend.users and
     * backend.passwords.
     */
    private lateinit var me: String
    /**
     * Kept so a test can call pause().resume() on the home screen to make it read its data again.
     */
    private lateinit var homeController: ActivityController<HomeActivity>

    /** Signs a new user in, opens the profile tab and waits for its profile answer. */
    private fun profileTab(email: String, name: String = "Test User"): HomeActivity {
        // Stub.signedIn gives back a pair of token and user id.
        Stub.signedIn(email, name).let { token = it.first; me = it.second }
        return openProfileTab()
    }

    /**
     * setup() takes the activity through create, start and resume. getBoolean with a default of
     * true returns false only once the STRIPE_STATUS key has actually been written as false, so
     * the wait ends only after the profile answer has been stored, not merely when the request
     * returns.
     */
    private fun openProfileTab(): HomeActivity {
        homeController = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = homeController.get()
        home.tvProfile.tap()
        waitUntil { answered() && !prefs.getBoolean(AppConstants.STRIPE_STATUS, true) }
        return home
    }

    /** The screen that the last tap started, set up as the system would. */
    private fun <T : Activity> opened(from: Activity, type: Class<T>): T {
        // nextStartedActivity removes the intent from the shadow's queue, so each started screen
        // can be opened only once.
        val intent = shadowOf(from).nextStartedActivity
        // Fails early with a readable message when the tap started a different screen than
        // expected.
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Looks the view up in the activity and taps it.
     */
    private fun Activity.tap(id: Int) = findViewById<View>(id).tap()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Works on any view root, such as a window's decorView or a dialog fragment's view.
     */
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** What the rows of a list show in one of their text views, top to bottom. */
    private fun RecyclerView.rows(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    /**
     * 86_400_000 milliseconds make one day, so date(-2) is two days ago and date(10) ten days
     * ahead, formatted by the backend's own date format.
     */
    private fun date(days: Int) = backend.date(Date(System.currentTimeMillis() + days * 86_400_000L))

    /**
     * Builds a free trip with one image between the given day offsets. It is published unless
     * publish is false. tokenOf lets another user own it. The result is the id that later steps
     * pass as "tripId" and compare with intent extras.
     */
    private fun trip(title: String, from: Int, to: Int, publish: Boolean = true, tokenOf: String = token) = Stub.createTrip(tokenOf,
            """{"title":"$title","startDate":"${date(from)}","endDate":"${date(to)}","price":0,"isFree":true,"tripImages":[{"original":"${backend.url}uploads/x.png","thumbnail":"${backend.url}uploads/x.png"}]}""")
            .let { if (publish) Stub.publish(tokenOf, it) else it }

    /**
     * deepCopy detaches the user object while the lock is held, so later assertions read a fixed
     * snapshot.
     */
    private fun storedUser() = synchronized(backend) { backend.users[me]!!.deepCopy() }

    /**
     * Writes a blank square PNG of size×size pixels to the cache directory, overwriting the same
     * file on each call.
     */
    private fun photo(context: Context, size: Int): File = File(context.cacheDir, "me.png").apply {
        outputStream().use { Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Picks a photo from the gallery through the screen's picker, and waits for its upload. */
    private fun pickPhoto(screen: Activity, size: Int): String {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Remembers the upload keys that already exist, so the new upload can be told apart.
        val before = synchronized(backend) { backend.files.keys.toSet() }
        screen.tap(R.id.rlImage)
        (latestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // Item 1 of the chooser dialog must be the gallery choice, since its result has to be an
        // ACTION_PICK request.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo(screen, size))))
        // Waits for both the new upload and the dialog to close, so the screen is idle again when
        // this returns.
        waitUntil { synchronized(backend) { backend.files.keys.any { it !in before } } && latestDialog()?.isShowing != true }
        // Returns the key of the one file that was not there before the pick.
        return synchronized(backend) { backend.files.keys.first { it !in before } }
    }

    /**
     * Everything posted through the system NotificationManager, as the shadow records it.
     */
    private fun notifications(): List<Notification> = shadowOf(RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * The user has one published trip, one draft and one trip cancelled by its creator. The tab
     * must count 2, so the cancelled trip is left out while the draft is counted. The payout link
     * is visible because this new user's STRIPE_STATUS is false, and tapping it starts a web view
     * screen keyed "stripUrl".
     */
    @Test
    fun profileTabShowsNameCountsAndTheStripeLink() {
        Stub.signedIn("tab@myprofile.test", "Tab User").let { token = it.first; me = it.second }
        trip("One", 10, 12)
        trip("Two", 20, 22, publish = false)
        Stub.call("PUT", "user/createrCancelTrip", token, form = mapOf("tripId" to trip("Deleted", 30, 32)))
        val home = openProfileTab()
        waitUntil { home.text(R.id.tvTripCount) == "2" }
        assertEquals("Tab User", home.text(R.id.tvname))
        assertEquals("0", home.text(R.id.tvTripPar))
        assertEquals("0", home.text(R.id.tvTripInvites))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.tvConfigure).visibility)
        home.tap(R.id.tvConfigure)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals("webview", intent.getStringExtra("check"))
        assertEquals("stripUrl", intent.getStringExtra("key"))
    }

    @Test
    fun logoutFromTheProfileTabAndFromSettings() {
        // Stored before logout so the test can show that logout clears the app token but keeps the
        // device token.
        prefs.save("deviceToken", "device-7")
        // The same checks run twice, once from the tab's own logout row and once from the settings
        // dialog, each time with a new user.
        for (fromSettings in listOf(false, true)) {
            val home = profileTab("logout$fromSettings@myprofile.test")
            // A Facebook access token and a posted notification are set up so the test can show
            // that logout clears both.
            AccessToken.setCurrentAccessToken(AccessToken("fb-token", "app", "fb1", null, null, null, null, null, null))
            (home.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(1, Notification.Builder(home, "chat").setContentTitle("New message").build())
            if (fromSettings) {
                home.tap(R.id.tvSettings)
                (home.supportFragmentManager.findFragmentByTag("settings") as DialogFragment).view!!.findViewById<View>(R.id.tvLogout).tap()
            } else home.tap(R.id.tvLogout)
            // Logout first asks for confirmation; tapDialogButton then confirms it.
            assertEquals(home.getString(R.string.logout_message), (latestDialog()!!.findViewById<TextView>(android.R.id.message)).text.toString())
            tapDialogButton()
            waitUntil { home.isFinishing }
            // The token is removed from the backend, not only from the device.
            assertFalse(synchronized(backend) { backend.tokens.containsKey(token.removePrefix("bearer ")) })
            assertEquals(LoginSignUpActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
            assertNull(AccessToken.getCurrentAccessToken())
            assertTrue(notifications().isEmpty())
            assertEquals("device-7", prefs.getString("deviceToken", ""))
            assertEquals("", prefs.getString(AppConstants.APP_TOKEN, ""))
            assertEquals(0, prefs.getInt(AppConstants.LOGIN_STATUS, 0))
        }
    }

    /**
     * Edits every field of the signed-in user's profile, including the photo, and checks the
     * backend, the detail, the stored UserData and the home tab.
     */
    @Test
    fun editOwnProfileFromItsDetail() {
        val home = profileTab("edit@myprofile.test", "Edit User")
        home.tap(R.id.llUserName)
        val detail = opened(home, BaseWithoutAnimationActivity::class.java)
        assertEquals("Edit User", detail.text(R.id.tvName))
        detail.tap(R.id.tvEdit)
        assertEquals("edit@myprofile.test", detail.findViewById<EditText>(R.id.etEmail).text.toString())
        // A 2000-pixel square photo is picked.
        val upload = pickPhoto(detail, 2000)
        val sampled = synchronized(backend) { backend.files[upload]!!.bytes }
        // The uploaded image is 1000 pixels wide, so the app scales a 2000-pixel picture down by
        // half before sending it.
        assertEquals(1000, BitmapFactory.decodeByteArray(sampled, 0, sampled.size).width)
        val form = detail.window.decorView
        form.type(R.id.etName, "Edited Name")
        form.type(R.id.etEmail, "edited@myprofile.test")
        form.type(R.id.etCity, "Oslo")
        form.type(R.id.etHomeTown, "Bergen")
        form.type(R.id.etBio, "Fjords and trails")
        form.type(R.id.etNumber, "7700900555")
        detail.findViewById<CountryCodePicker>(R.id.ccp).setCountryForPhoneCode(44)
        detail.tap(R.id.tvUpdate)
        // The update button disappears once the edit form has been replaced by the detail view.
        waitUntil { detail.findViewById<View>(R.id.tvUpdate) == null }
        val user = storedUser()
        // Setting the picker to country code 44 is stored as the string "+44" next to the bare
        // mobile number.
        assertEquals(listOf("Edited Name", "edited@myprofile.test", "Oslo", "Bergen", "Fjords and trails", "7700900555", "+44"),
                listOf("fullName", "email", "city", "homeTown", "bio", "mobileNo", "countryCode").map { user.str(it) })
        assertEquals(backend.url + "uploads/" + upload, user.getAsJsonObject("profilePicURL").str("original"))
        assertEquals(listOf("Edited Name", "Oslo", "Bergen", "Fjords and trails"),
                listOf(R.id.tvName, R.id.tvCurrentLocation, R.id.tvhomeTown, R.id.tvDes).map { detail.text(it) })
        assertEquals("Edited Name", prefs.getObject(AppConstants.USER_DATA, UserData::class.java)!!.fullName)
        // The home tab shows the new name only after a pause and resume, which make it read the
        // saved user again.
        homeController.pause().resume()
        assertEquals("Edited Name", home.text(R.id.tvname))
    }

    @Test
    fun editFromTheDetailBeforeItsInstagramPhotosArrive() {
        val home = profileTab("photos@myprofile.test")
        // Linking an instaToken through the backend, then saving the returned user as USER_DATA,
        // makes the detail treat this account as linked and request its photos.
        val linked = Stub.call("PUT", "user/updateInstaToken", token, form = mapOf("userId" to "17841400000000001", "instaToken" to "ana.token"))
        prefs.save(AppConstants.USER_DATA, Gson().fromJson(linked.getJSONObject("data").toString(), UserData::class.java))
        home.tap(R.id.llUserName)
        // The backend answers the detail's photo request only once the edit form has replaced the detail.
        val detail = synchronized(backend) { opened(home, BaseWithoutAnimationActivity::class.java).apply { tap(R.id.tvEdit) } }
        // Once the lock is released the delayed photo answer arrives while the edit form is
        // showing, and the form must still show the user's email.
        waitUntil { answered() }
        assertEquals("photos@myprofile.test", detail.findViewById<EditText>(R.id.etEmail).text.toString())
        // Going back from the form shows the detail again, whose photo list must still be filled
        // with the 12 items from that late answer.
        detail.onBackPressed()
        waitUntil { detail.findViewById<RecyclerView>(R.id.rvInsta).adapter!!.itemCount == 12 }
    }

    /**
     * A blank name, a malformed email and three bad numbers are each refused before any request is
     * sent. An email already held by another user is refused by the backend, and the stored email
     * stays the same.
     */
    @Test
    fun editProfileFieldRulesAndATakenEmail() {
        Stub.signUp("taken@myprofile.test")
        val home = profileTab("rules@myprofile.test", "Rules User")
        home.tap(R.id.llUserName)
        val detail = opened(home, BaseWithoutAnimationActivity::class.java)
        detail.tap(R.id.tvEdit)
        val form = detail.window.decorView
        // A single space counts as an empty name.
        form.type(R.id.etName, " ")
        detail.tap(R.id.tvUpdate)
        assertEquals(detail.getString(R.string.error_empty_name), detail.findViewById<EditText>(R.id.etName).error)
        form.type(R.id.etName, "Rules User")
        form.type(R.id.etEmail, "not-an-email")
        detail.tap(R.id.tvUpdate)
        assertEquals(detail.getString(R.string.email_validation_msg), detail.findViewById<EditText>(R.id.etEmail).error)
        form.type(R.id.etEmail, "rules@myprofile.test")
        // A leading zero or a letter gives the invalid-number error, and five digits give the
        // length error.
        for ((number, error) in listOf("0123456" to R.string.eror_valid_number, "12345" to R.string.length_msg, "12a456" to R.string.eror_valid_number)) {
            form.type(R.id.etNumber, number)
            detail.tap(R.id.tvUpdate)
            assertEquals(detail.getString(error), detail.findViewById<EditText>(R.id.etNumber).error)
        }
        // An empty number passes the checks, so the taken email reaches the backend.
        form.type(R.id.etNumber, "")
        form.type(R.id.etEmail, "taken@myprofile.test")
        detail.tap(R.id.tvUpdate)
        waitUntil { "This e-mail is already registered" in detail.texts() }
        assertEquals("rules@myprofile.test", storedUser().str("email"))
    }

    /**
     * Four trips fall into the four tabs by their dates: 10 to 15 days ahead is upcoming, 2 days
     * ago to 3 ahead is current, 20 to 15 days ago is past, and the unpublished one is a draft.
     */
    @Test
    fun myTripsTabsRowActionsAndRefresh() {
        val home = profileTab("mytrips@myprofile.test")
        val upcoming = trip("Upcoming trip", 10, 15)
        trip("Current trip", -2, 3)
        trip("Past trip", -20, -15)
        val draft = trip("Draft trip", 30, 35, publish = false)
        home.tap(R.id.llMyTrips)
        val page = opened(home, BaseActivity::class.java)
        val tabs = page.supportFragmentManager.findFragmentById(R.id.frameLayout)!!.childFragmentManager
        fun list(type: Class<out Fragment>) = tabs.fragments.first { type.isInstance(it) }.view!!.findViewById<RecyclerView>(R.id.rvData)
        val tabTypes = listOf(UpcomingFragment::class.java, CurrentFragment::class.java, PastFragment::class.java, UnPublishFragment::class.java)
        // Each tab must hold exactly one row before the titles are compared.
        waitUntil { tabTypes.all { list(it).childCount == 1 } }
        assertEquals(listOf("Upcoming trip", "Current trip", "Past trip", "Draft trip"), tabTypes.map { list(it).rows(R.id.tvHotelName).single() })
        // The booked count shows 0 followed by the localized "booked" text.
        assertEquals(listOf("0 " + page.getString(R.string.text_booked)), list(UpcomingFragment::class.java).rows(R.id.tvBooked))

        val row = list(UpcomingFragment::class.java).getChildAt(0)
        row.findViewById<View>(R.id.rlClickMe).tap()
        shadowOf(page).nextStartedActivity.let { assertEquals("tripDetail" to upcoming, it.getStringExtra("check") to it.getStringExtra("id")) }
        row.findViewById<View>(R.id.ivMenu).tap()
        // A published trip's menu hides delete and offers only edit.
        assertEquals(View.GONE, latestDialog()!!.findViewById<View>(R.id.tvDel).visibility)
        latestDialog()!!.findViewById<View>(R.id.tvEdit).tap()
        // The edit screen does not start at once, so the test waits until an intent has been
        // queued.
        waitUntil { shadowOf(page).peekNextStartedActivity() != null }
        shadowOf(page).nextStartedActivity.let {
            assertEquals("editTrip" to upcoming, it.getStringExtra("check") to it.getStringExtra("id"))
            // The whole trip is passed to the edit screen as JSON in "tripData".
            assertEquals("Upcoming trip", Gson().fromJson(it.getStringExtra("tripData"), JsonObject::class.java).str("title"))
        }

        val draftRow = list(UnPublishFragment::class.java).getChildAt(0)
        draftRow.findViewById<View>(R.id.ivMenu).tap()
        latestDialog()!!.findViewById<View>(R.id.tvEdit).tap()
        // Editing a draft opens the checklist instead of the trip editor.
        shadowOf(page).nextStartedActivity.let { assertEquals("checkList" to draft, it.getStringExtra("check") to it.getStringExtra("id")) }
        draftRow.findViewById<View>(R.id.ivMenu).tap()
        latestDialog()!!.findViewById<View>(R.id.tvDel).tap()
        // Deleting the draft removes its row, and the backend marks the trip isCancelled.
        waitUntil { list(UnPublishFragment::class.java).adapter!!.itemCount == 0 }
        assertTrue(synchronized(backend) { backend.table("trips")[draft]!!.get("isCancelled").asBoolean })

        trip("Another upcoming trip", 40, 42)
        // A local "refreshTrips" broadcast makes the upcoming tab reload and show the trip created
        // after the page opened.
        LocalBroadcastManager.getInstance(page).sendBroadcast(Intent("refreshTrips"))
        waitUntil { list(UpcomingFragment::class.java).adapter!!.itemCount == 2 }
    }

    /**
     * Twenty-one trips by another user are saved, while the saved-trips dialog first holds 21
     * rows.
     */
    @Test
    fun savedTripsInPagesOfTwentyAndRemoveOne() {
        val (other, _) = Stub.signUp("saver-creator@myprofile.test")
        val home = profileTab("saver@myprofile.test")
        // "%02d" pads the titles, so "Saved 01" has the earliest start date, 11 days ahead.
        val ids = (1..21).map { trip("Saved %02d".format(it), 10 + it, 12 + it, tokenOf = other) }
        ids.forEach { Stub.call("PUT", "user/saveTrips", token, form = mapOf("tripId" to it, "isSave" to "true")) }
        home.tap(R.id.tvSavedTrips)
        val dialog = home.supportFragmentManager.findFragmentByTag("trips") as DialogFragment
        val list = dialog.view!!.findViewById<RecyclerView>(R.id.rvTrips)
        waitUntil { list.adapter!!.itemCount == 21 && list.childCount > 0 }
        assertEquals("Saved 01", list.rows(R.id.tvHotelName).first())
        // Scrolling to the last position makes the list ask for more. The wait ends once position
        // 20 reports a view type other than 0 while the count stays 21.
        list.scrollToPosition(20)
        waitUntil { list.adapter!!.itemCount == 21 && list.adapter!!.getItemViewType(20) != 0 }
        list.scrollToPosition(0)
        waitUntil { list.getChildAt(0).findViewById<TextView>(R.id.tvHotelName).text == "Saved 01" }
        // A quick second tap finds the row already leaving and does nothing.
        list.getChildAt(0).findViewById<View>(R.id.ivRemove).apply { performClick(); tap() }
        // The removal reaches the backend when the trip's savedBy list is empty, and the adapter
        // then holds 20 rows.
        waitUntil { synchronized(backend) { backend.table("trips")[ids[0]]!!.getAsJsonArray("savedBy").size() == 0 } }
        assertEquals(20, list.adapter!!.itemCount)
        waitUntil { list.rows(R.id.tvHotelName).first() == "Saved 02" }
    }

    /**
     * Ratings of 3, 5 and 1 are written straight into the reviews table. Spinner position 1 lists
     * them low to high (1, 3, 5) and position 0 high to low (5, 3, 1).
     */
    @Test
    fun myReviewsSortedHighOrLow() {
        val home = profileTab("reviewed@myprofile.test")
        for ((name, rating) in listOf("Ann" to 3, "Bob" to 5, "Cid" to 1)) {
            val rater = Stub.signUp("rater-$name@myprofile.test", name = name).second
            synchronized(backend) {
                val review = JsonObject().apply {
                    addProperty("_id", backend.newId()); addProperty("userId", me); addProperty("ratedBy", rater)
                    addProperty("ratedOn", backend.now()); addProperty("rating", rating); addProperty("review", "$name says $rating")
                }
                // The review is keyed by its own _id, the same value it carries inside.
                backend.table("reviews")[review.str("_id")!!] = review
            }
        }
        home.tap(R.id.tvReviews)
        val page = opened(home, BaseActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.rvRatings)
        waitUntil { list.childCount == 3 }
        page.findViewById<Spinner>(R.id.spinner).setSelection(1)
        waitUntil { list.rows(R.id.tvUserName) == listOf("Cid", "Ann", "Bob") }
        page.findViewById<Spinner>(R.id.spinner).setSelection(0)
        waitUntil { list.rows(R.id.tvUserName) == listOf("Bob", "Ann", "Cid") }
    }

    /**
     * Changes the password from "secret1" to "newpass1" and proves the change by signing in
     * through the backend with the new password. It then checks that the terms and privacy rows
     * open titled web pages with their fixed links.
     */
    @Test
    fun settingsChangePasswordTermsAndPrivacy() {
        val home = profileTab("settings@myprofile.test")
        home.tap(R.id.tvSettings)
        val settings = home.supportFragmentManager.findFragmentByTag("settings") as DialogFragment
        settings.view!!.findViewById<View>(R.id.tvChange).tap()
        val change = home.supportFragmentManager.findFragmentByTag("changePassword") as DialogFragment
        change.view!!.type(R.id.etOldPassword, "secret1")
        change.view!!.type(R.id.etNewPassword, "newpass1")
        change.view!!.type(R.id.etConfirmPassword, "newpass1")
        change.view!!.findViewById<View>(R.id.tvDone).tap()
        // The change dialog closes only after the backend has accepted the request.
        waitUntil { change.dialog?.isShowing != true }
        assertEquals(200, Stub.call("POST", "user/registerViaEmail", form = mapOf("isLogin" to "true", "email" to "settings@myprofile.test", "password" to "newpass1")).getInt("statusCode"))
        for ((id, title, link) in listOf(Triple(R.id.tvTerms, R.string.terms_and_condition, "terms"), Triple(R.id.tvPrivacy, R.string.privacy_policy, "privacy"))) {
            settings.view!!.findViewById<View>(id).tap()
            val page = opened(home, BaseActivity::class.java)
            assertEquals(page.getString(title), page.text(R.id.tvTitle))
            assertEquals("https://www.legal-pages.example/$link.html", shadowOf(page.findViewById<WebView>(R.id.wvUrl)).lastLoadedUrl)
        }
    }

    /**
     * Walks the change-password checks in order, then a wrong old password refused by the backend,
     * and finally a Facebook-created account for which the option is hidden.
     */
    @Test
    fun changePasswordFieldRulesWrongOldPasswordAndHiddenForFacebook() {
        val home = profileTab("password@myprofile.test")
        home.tap(R.id.tvSettings)
        (home.supportFragmentManager.findFragmentByTag("settings") as DialogFragment).view!!.findViewById<View>(R.id.tvChange).tap()
        val change = home.supportFragmentManager.findFragmentByTag("changePassword") as DialogFragment
        val form = change.view!!
        // Each rule pairs the old, new and confirm values with the field and the error that must
        // appear. The checks run in this order: old password, new password, confirm field,
        // mismatch, and a new password equal to the old one.
        val rules = listOf(
                listOf("", "", "") to (R.id.etOldPassword to R.string.please_enter_old_password),
                listOf("secret1", "", "") to (R.id.etNewPassword to R.string.please_enter_new_password),
                listOf("secret1", "abc", "") to (R.id.etNewPassword to R.string.new_password_length_shuld_nt_be_less_thn_6),
                listOf("secret1", "newpass1", "") to (R.id.etConfirmPassword to R.string.please_enter_confirm_password),
                listOf("secret1", "newpass1", "abc") to (R.id.etConfirmPassword to R.string.confirm_password_length_shuld_nt_be_less_thn_6),
                listOf("secret1", "newpass1", "newpass2") to (R.id.etConfirmPassword to R.string.password_mismatch),
                listOf("secret1", "secret1", "secret1") to (R.id.etNewPassword to R.string.same_pwd))
        for ((values, error) in rules) {
            // Clearing every error before the tap keeps an error left from the previous rule from
            // passing the check.
            listOf(R.id.etOldPassword, R.id.etNewPassword, R.id.etConfirmPassword).forEachIndexed { i, id -> form.type(id, values[i]); form.findViewById<EditText>(id).error = null }
            form.findViewById<View>(R.id.tvDone).tap()
            assertEquals(home.getString(error.second), form.findViewById<EditText>(error.first).error)
        }
        listOf("wrong12", "newpass1", "newpass1").zip(listOf(R.id.etOldPassword, R.id.etNewPassword, R.id.etConfirmPassword)).forEach { (v, id) -> form.type(id, v) }
        form.findViewById<View>(R.id.tvDone).tap()
        waitUntil { "The old password is incorrect" in change.dialog.window!!.decorView.texts() }
        // The stored password is still "secret1" after the refusal.
        assertEquals("secret1", synchronized(backend) { backend.passwords[me] })

        // Registering with only a facebookId and a name creates an account without an email
        // password.
        val fb = Stub.call("POST", "user/registerViaEmail", form = mapOf("facebookId" to "fb-settings", "fullName" to "Fb User")).getJSONObject("data")
        prefs.save(AppConstants.APP_TOKEN, "bearer " + fb.getString("accessToken"))
        prefs.save(AppConstants.USER_DATA, Gson().fromJson(fb.toString(), UserData::class.java))
        // A new home screen reads the Facebook account from the saved token and user data.
        val fbHome = openProfileTab()
        fbHome.tap(R.id.tvSettings)
        val settings = fbHome.supportFragmentManager.findFragmentByTag("settings") as DialogFragment
        assertEquals(View.GONE, settings.view!!.findViewById<View>(R.id.tvChange).visibility)
    }

    /**
     * An empty problem, then an empty description, are each refused. With both filled and a
     * 300-pixel photo, the report is stored with its subject, description and the uploaded image,
     * and the screen closes with a toast.
     */
    @Test
    fun reportAProblemWithAnImage() {
        val home = profileTab("report@myprofile.test")
        home.tap(R.id.tvSettings)
        (home.supportFragmentManager.findFragmentByTag("settings") as DialogFragment).view!!.findViewById<View>(R.id.tvReport).tap()
        val page = opened(home, BaseActivity::class.java)
        page.tap(R.id.tvSubmit)
        assertEquals(page.getString(R.string.error_enter_problem), page.findViewById<EditText>(R.id.etProblem).error)
        page.window.decorView.type(R.id.etProblem, "Trips do not load")
        page.tap(R.id.tvSubmit)
        assertEquals(page.getString(R.string.error_enter_des), page.findViewById<EditText>(R.id.etDescription).error)
        val upload = pickPhoto(page, 300)
        page.window.decorView.type(R.id.etDescription, "The list stays empty")
        page.tap(R.id.tvSubmit)
        waitUntil { page.isFinishing }
        assertEquals(page.getString(R.string.msg_reported), ShadowToast.getTextOfLatestToast())
        val report = synchronized(backend) { backend.table("reports").values.single { it.str("userId") == me } }
        assertEquals("Trips do not load" to "The list stays empty", report.str("subject") to report.str("description"))
        assertEquals(backend.url + "uploads/" + upload, report.getAsJsonObject("image").str("original"))
    }

    /**
     * The contact page shows the phone and email, and tapping the phone starts ACTION_DIAL with a
     * tel: URI, which opens the dialer without placing a call.
     */
    @Test
    fun contactUsShowsPhoneAndEmailAndDials() {
        val home = profileTab("contact@myprofile.test")
        home.tap(R.id.tvContactUs)
        val page = opened(home, BaseActivity::class.java)
        assertEquals("+15550100200", page.text(R.id.tvCall))
        assertEquals("support@tripservice.example", page.text(R.id.tvEmail))
        page.tap(R.id.tvCall)
        val dial = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:+15550100200", dial.action to dial.data.toString())
    }

    /**
     * The payout page loads STRIPE_URL_LIVE followed by the user id. A finished redirect that
     * carries another user's state leaves the page open. Only the redirect carrying this user's id
     * closes it, and after a resume the home tab hides the link and STRIPE_STATUS reads true.
     */
    @Test
    fun connectStripeClosesOnThisUsersRedirect() {
        val home = profileTab("stripe@myprofile.test")
        home.tap(R.id.tvConfigure)
        val page = opened(home, BaseActivity::class.java)
        assertEquals(page.getString(R.string.configure_stripe_account), page.text(R.id.tvTitle))
        val web = page.findViewById<WebView>(R.id.wvUrl)
        assertEquals(AppConstants.STRIPE_URL_LIVE + me, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        val other = Stub.signUp("stripe-other@myprofile.test").second
        client.onPageFinished(web, backend.url + "user/stripeConnect?state=$other&scope=read_write&code=ac_2")
        assertFalse(page.isFinishing)
        // Stripe sends the browser back to the backend with the state it was given; the page loads, then finishes.
        val redirect = "user/stripeConnect?state=$me&scope=read_write&code=ac_1"
        // The redirect is sent to the backend first, so the account is connected there before the
        // page sees it.
        assertEquals(200, Stub.call("GET", redirect).getInt("statusCode"))
        client.onPageFinished(web, backend.url + redirect)
        assertTrue(page.isFinishing)
        homeController.pause().resume()
        waitUntil { home.findViewById<View>(R.id.tvConfigure).visibility == View.GONE }
        assertTrue(prefs.getBoolean(AppConstants.STRIPE_STATUS, false))
    }
}
