/*
 * Robolectric tests of the profile screen, as another user's profile and as the user's own. Each
 * test first seeds the in-process Stub backend through traveller, publishedTrip and linkInstagram,
 * then signs in a viewer or stays a guest, then opens the screen through profileOf or screen.
 * waitUntil waits for the screen's asynchronous loads, and the asserts read both the views and the
 * backend's users and tables or PrefsManager. The trip and review tabs are found in the child
 * fragment manager of the activity's first fragment. answerInstagram plays the external sign-in
 * page over HTTP and hands its redirect to the dialog's WebViewClient, as a real navigation would.
 */
package com.norrilia

import android.content.Intent
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import com.google.gson.Gson
import com.norrilia.base.BaseActivity
import com.norrilia.base.BaseWithoutAnimationActivity
import com.norrilia.model.UserData
import com.norrilia.stub.Instagram
import com.norrilia.stub.str
import com.norrilia.ui.home.otherprofile.ActiveTripsFragment
import com.norrilia.ui.home.otherprofile.PastTripsFragment
import com.norrilia.ui.home.otherprofile.ReviewFragment
import com.norrilia.ui.loginsignup.LoginSignUpActivity
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class OtherProfileTest : AppTest() {
    /**
     * Shared in-process backend; asserts read its users map, tables and log directly instead of
     * going through the app.
     */
    private val backend = Stub.backend
    /**
     * A getter, so each use calls PrefsManager.get() at that moment rather than keeping the
     * instance from when the test object was built.
     */
    private val prefs get() = PrefsManager.get()

    /** Instagram accounts of instagram.json: ana.travels has 14 photos, ben.outdoors 3. */
    private val ana = "17841400000000001"
    private val ben = "17841400000000002"

    /** A traveller who filled in the profile; its token and id. */
    private fun traveller(email: String, name: String): Pair<String, String> {
        // Stub.signUp returns the new account's token and id.
        val (token, id) = Stub.signUp(email, name = name)
        // These three values are the ones anotherUsersProfileWithFollowAndUnfollow expects to see
        // on the screen.
        Stub.call("POST", "user/profileSetUp", token, form = mapOf("city" to "Lisbon", "homeTown" to "Porto", "bio" to "Slow trips"))
        return token to id
    }

    /** Links the user's Instagram account on the backend, as the app does after a sign-in; the session's answer. */
    private fun linkInstagram(token: String, account: String) =
            Stub.call("PUT", "user/updateInstaToken", token, form = mapOf("userId" to account, "instaToken" to "$account.token")).getJSONObject("data")

    /** A published trip of the user's, ending the given number of days from now. */
    private fun publishedTrip(token: String, title: String, endsInDays: Int): String {
        // Milliseconds in a day.
        val day = 86400000L
        // The trip starts three days before it ends: endsInDays = 20 gives days 17 to 20 ahead,
        // and endsInDays = -10 gives 13 to 10 days ago, which makes it a past trip.
        val start = backend.date(Date(System.currentTimeMillis() + (endsInDays - 3) * day))
        val end = backend.date(Date(System.currentTimeMillis() + endsInDays * day))
        // The trip is created and then published, and the id is returned; one test compares it
        // with the comment dialog's "id" argument.
        return Stub.publish(token, Stub.createTrip(token, """{"title":"$title","startDate":"$start","endDate":"$end","groupSize":8,"price":1200}"""))
    }

    /** Another user's profile, opened as a trip's organizer opens it. */
    private fun profileOf(userId: String): AppCompatActivity = screen(Intent().putExtra("check", "otherProfileDetail")
            .putExtra("userId", userId).putExtra("userImage", null as String?))

    /**
     * Only the extras come from the caller; setClass retargets the intent to
     * BaseWithoutAnimationActivity, and setup() takes it through create, start and resume.
     */
    private fun screen(intent: Intent): AppCompatActivity = Robolectric.buildActivity(BaseWithoutAnimationActivity::class.java,
            intent.setClass(RuntimeEnvironment.getApplication(), BaseWithoutAnimationActivity::class.java)).setup().get()

    /**
     * tvName stays empty until the profile's answer is shown, so this serves as the test's
     * readiness check.
     */
    private fun AppCompatActivity.profileLoaded() = findViewById<TextView>(R.id.tvName).text.isNotEmpty()

    /**
     * first() throws if the tab's fragment has not been created yet, so callers select or wait for
     * the tab first.
     */
    private inline fun <reified T : Fragment> AppCompatActivity.tab(): T =
            supportFragmentManager.fragments.first().childFragmentManager.fragments.filterIsInstance<T>().first()

    private fun AppCompatActivity.selectTab(index: Int) {
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)!!.select()
        // Runs the work that the selection posted to the main looper, such as switching the page,
        // before the test reads the tab.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The review tab's list is rvRatings and the trip tabs' list is rvTrips; the !! fails if the
     * fragment has no view yet.
     */
    private fun Fragment.rows(): RecyclerView = view!!.findViewById(if (this is ReviewFragment) R.id.rvRatings else R.id.rvTrips)

    /** A row of the list, laid out at a phone's size. */
    private fun RecyclerView.row(position: Int): View {
        // The RecyclerView binds view holders only during layout. Without this measure and a
        // 1080×4000 layout, findViewHolderForAdapterPosition returns null.
        measure(0, 0)
        layout(0, 0, 1080, 4000)
        // Fails with a NullPointerException when the position falls outside the laid-out area.
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun AppCompatActivity.photos(): RecyclerView = findViewById(R.id.rvInsta)

    /**
     * Depth-first search of the view tree. It returns the view itself if it is a WebView,
     * otherwise the first WebView found among the children in child order, or null if there is
     * none.
     */
    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).mapNotNull { g.getChildAt(it).webView() }.firstOrNull() }

    /**
     * On Instagram's page that the app's sign-in dialog loaded, the user enters the username and
     * authorizes (or cancels); the page sends the WebView to the app's redirect address.
     */
    private fun answerInstagram(username: String, allow: Boolean = true) {
        val webView = latestDialog()!!.window!!.decorView.webView()!!
        // The address that the app's dialog loaded into the WebView.
        val page = shadowOf(webView).lastLoadedUrl
        // Checks that the app opened the stub's authorize page before the test answers it.
        assertTrue(page.startsWith(Instagram.url + "oauth/authorize/"))
        // The username field plus either an "allow" or a "deny" field set to "1".
        val form = FormBody.Builder().add("username", username).add(if (allow) "allow" else "deny", "1").build()
        // Redirects are turned off so the stub's Location header, the app's redirect address, can
        // be read instead of being followed.
        val answer = OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(page).post(form).build()).execute()
        // Hands that address to the app's WebViewClient, as the WebView would on navigation; the
        // !! fails if the stub answered without a redirect.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, answer.header("Location")!!)
        // Runs what the client posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anotherUsersProfileWithFollowAndUnfollow() {
        val (_, other) = traveller("dora@trip.test", "Dora Tavares")
        // The viewer is signed in after the profile owner is seeded; its id is used to read its
        // following list.
        val (_, me) = Stub.signedIn("follower@trip.test")
        val profile = profileOf(other)
        waitUntil { profile.profileLoaded() }
        assertTrue(profile.texts().containsAll(listOf("Dora Tavares", "Lisbon", "Porto", "Slow trips", profile.getString(R.string.text_follow))))
        // On another user's profile, tvEdit is the follow/unfollow button.
        profile.findViewById<View>(R.id.tvEdit).tap()
        waitUntil { profile.getString(R.string.text_unfollow) in profile.texts() }
        // After one follow, the following list holds exactly the profile owner's id.
        assertEquals(listOf(other), backend.users[me]!!.getAsJsonArray("following").map { it.asString })
        profile.findViewById<View>(R.id.tvEdit).tap()
        // Unfollowing asks for confirmation in a dialog first, so the backend still lists the
        // follow until the dialog is confirmed.
        assertTrue(profile.getString(R.string.unfollow_alert_msg) in latestDialog()!!.window!!.decorView.texts())
        tapDialogButton()
        waitUntil { profile.getString(R.string.text_follow) in profile.texts() }
        // Unfollowing leaves an empty following array rather than no array.
        assertEquals(0, backend.users[me]!!.getAsJsonArray("following").size())
    }

    @Test
    fun tabsShowTripsAndReviewsAndTakeANewReview() {
        val (token, other) = traveller("eva@trip.test", "Eva Ramos")
        // The trip ending in 20 days belongs in the active tab; the one that ended 10 days ago
        // belongs in the past tab.
        val active = publishedTrip(token, "Douro by boat", endsInDays = 20)
        publishedTrip(token, "Azores walk", endsInDays = -10)
        val (friend, _) = Stub.signUp("friend@trip.test", name = "Old Friend")
        // A review from another account, so the reviews tab starts with one row.
        Stub.call("PUT", "user/rateUsers", friend, form = mapOf("userId" to other, "rating" to "3", "review" to "Kind host"))
        val (_, me) = Stub.signedIn("reviewer@trip.test", name = "New Reviewer")
        val profile = profileOf(other)
        waitUntil { profile.profileLoaded() }
        val trips = profile.tab<ActiveTripsFragment>().rows()
        // The active tab is read without waiting, as its list is expected to be filled once the
        // profile has loaded.
        assertEquals(1, trips.adapter.itemCount)
        assertTrue("Douro by boat" in trips.row(0).texts())
        profile.selectTab(1)
        val past = profile.tab<PastTripsFragment>().rows()
        // The past tab fills only after it is selected, hence the wait.
        waitUntil { past.adapter.itemCount == 1 }
        assertTrue("Azores walk" in past.row(0).texts())
        // The comment icon opens a DialogFragment tagged "comment" that carries the trip's id; it
        // is dismissed before the reviews tab is checked.
        trips.row(0).findViewById<View>(R.id.ivComment).tap()
        assertEquals(active, profile.supportFragmentManager.findFragmentByTag("comment")!!.arguments!!.getString("id"))
        (profile.supportFragmentManager.findFragmentByTag("comment") as DialogFragment).dismiss()

        profile.selectTab(2)
        val reviews = profile.tab<ReviewFragment>()
        // The review seeded above is shown with its author's name.
        assertTrue(reviews.rows().row(0).texts().containsAll(listOf("Old Friend", "Kind host")))
        // tvReview opens the rating dialog.
        reviews.view!!.findViewById<View>(R.id.tvReview).tap()
        val dialog = latestDialog()!!
        dialog.findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        dialog.findViewById<EditText>(R.id.etReview).setText("Great guide")
        dialog.findViewById<View>(R.id.tvSubmit).tap()
        // The submitted review is added to the list, giving two rows.
        waitUntil { reviews.rows().adapter.itemCount == 2 }
        assertFalse(dialog.isShowing)
        // The new review is at position 0, ahead of the older one.
        assertTrue(reviews.rows().row(0).texts().containsAll(listOf("New Reviewer", "Great guide")))
        val stored = backend.table("reviews").values.last()
        // The rating of 5f reaches the backend as "5.0", tied to the rated user and the reviewer.
        assertEquals(listOf(other, me, "5.0", "Great guide"), listOf("userId", "ratedBy", "rating", "review").map { stored.str(it) })
    }

    @Test
    fun instagramConnectOnOwnProfileAndOnAnotherProfile() {
        val (_, me) = Stub.signedIn("insta.me@trip.test")
        // The user's own profile, opened with the "profileDetail" check.
        val own = screen(Intent().putExtra("check", "profileDetail"))
        // Before any link, the connect row is shown.
        assertEquals(View.VISIBLE, own.findViewById<View>(R.id.llConnect).visibility)
        own.findViewById<View>(R.id.tvConnect).tap()
        answerInstagram("ana.travels")
        // ana.travels has 14 photos, but the first page shows 12.
        waitUntil { own.photos().adapter.itemCount == 12 }
        assertEquals(View.GONE, own.findViewById<View>(R.id.llConnect).visibility)
        // The token is kept under "access_token", and the same value goes to the backend user and
        // to the saved UserData.
        val token = prefs.getString("access_token", "")
        assertEquals(ana, prefs.getString("instagram_id", ""))
        assertEquals(listOf(ana, token), listOf("instaId", "instaToken").map { backend.users[me]!!.str(it) })
        assertEquals(token, prefs.getObject(AppConstants.USER_DATA, UserData::class.java)!!.instaToken)

        val (otherToken, other) = traveller("ben@trip.test", "Ben Okafor")
        linkInstagram(otherToken, ben)
        val (_, viewer) = Stub.signedIn("insta.viewer@trip.test")
        val profile = profileOf(other)
        waitUntil { profile.profileLoaded() }
        // The other user's photo count, 3, is shown with its label.
        assertTrue("3 " + profile.getString(R.string.text_insta_photos) in profile.texts())
        // The new viewer has no Instagram link, so the connect row is shown even on a profile that
        // has photos.
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.llConnect).visibility)
        profile.findViewById<View>(R.id.tvConnect).tap()
        // The viewer connects its own account; after that the profile owner's 3 photos load and
        // the connect row is hidden.
        answerInstagram("cara.new")
        waitUntil { profile.photos().adapter.itemCount == 3 }
        assertEquals(View.GONE, profile.findViewById<View>(R.id.llConnect).visibility)
        // The viewer's own account id is stored on the backend, separate from the profile owner's.
        assertEquals("17841400000000003", backend.users[viewer]!!.str("instaId"))
    }

    @Test
    fun instagramPhotosComeInPagesOfTwelveAndATapOpensTheViewer() {
        val (otherToken, other) = traveller("ana@trip.test", "Ana Lima")
        linkInstagram(otherToken, ana)
        val (myToken, _) = Stub.signedIn("photos.viewer@trip.test")
        // The viewer's saved UserData is replaced with the session's answer after linking, so the
        // app's stored user carries the same Instagram link as the backend.
        prefs.save(AppConstants.USER_DATA, Gson().fromJson(linkInstagram(myToken, ben).toString(), UserData::class.java))
        val profile = profileOf(other)
        val grid = profile.photos()
        // First page: 12 of ana.travels' 14 photos.
        waitUntil { grid.adapter.itemCount == 12 }
        grid.scrollBy(100000, 0)  // to the end of the two-row horizontal grid
        // Reaching the end loads the next page, bringing the total to 14.
        waitUntil { grid.adapter.itemCount == 14 }
        // Taps the last photo, at index 13.
        grid.row(13).tap()
        val intent = shadowOf(profile).nextStartedActivity
        assertEquals("imageViewer", intent.getStringExtra("check"))
        val viewer = Robolectric.buildActivity(BaseActivity::class.java, intent).setup().get()
        val pager = viewer.findViewById<ViewPager>(R.id.vpImages)
        // The viewer pager holds all 14 photos and opens at the tapped index.
        assertEquals(listOf(14, 13), listOf(pager.adapter!!.count, pager.currentItem))
    }

    @Test
    fun guestSeesTheProfileAndItsTabsButFollowingAsksToLogIn() {
        // No one signs in after this seeding, so the profile is viewed as a guest.
        val (token, other) = traveller("gina@trip.test", "Gina Costa")
        linkInstagram(token, ben)
        publishedTrip(token, "Sintra day", endsInDays = 5)
        val profile = profileOf(other)
        waitUntil { profile.profileLoaded() }
        profile.selectTab(1)
        profile.selectTab(2)
        // One active trip; no trip has ended, so the past tab is expected to be empty.
        assertEquals(1, profile.tab<ActiveTripsFragment>().rows().adapter.itemCount)
        // The past tab's tvTrips becomes visible once its empty list is shown.
        waitUntil { profile.tab<PastTripsFragment>().view!!.findViewById<View>(R.id.tvTrips).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, profile.tab<ReviewFragment>().view!!.findViewById<View>(R.id.tvNoData).visibility)
        // A guest sees no photos and no connect row, even though the owner has a linked account.
        assertEquals(listOf(0, View.GONE), listOf(profile.photos().adapter.itemCount, profile.findViewById<View>(R.id.llConnect).visibility))
        profile.findViewById<View>(R.id.tvEdit).tap()
        // For a guest, following shows a dialog; confirming it opens LoginSignUpActivity.
        tapDialogButton()
        assertEquals(LoginSignUpActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
        // No user follows the profile; ?. covers users whose record has no following array.
        assertTrue(backend.users.values.none { it.getAsJsonArray("following")?.any { id -> id.asString == other } == true })
    }

    @Test
    fun aReviewNeedsARatingAndMayHaveNoText() {
        val (_, other) = traveller("hugo@trip.test", "Hugo Pires")
        Stub.signedIn("rater@trip.test")
        val profile = profileOf(other)
        waitUntil { profile.profileLoaded() }
        profile.selectTab(2)
        val reviews = profile.tab<ReviewFragment>()
        reviews.view!!.findViewById<View>(R.id.tvReview).tap()
        val dialog = latestDialog()!!
        // Text that is only spaces, and no rating set.
        dialog.findViewById<EditText>(R.id.etReview).setText("   ")
        dialog.findViewById<View>(R.id.tvSubmit).tap()
        // Without a rating the submit is refused with a toast, and the dialog stays open.
        assertEquals(profile.getString(R.string.error_rating), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        dialog.findViewById<RatingBar>(R.id.ratingBar).rating = 2f
        dialog.findViewById<View>(R.id.tvSubmit).tap()
        waitUntil { reviews.rows().adapter.itemCount == 1 }
        val stored = backend.table("reviews").values.single { it.str("userId") == other }
        // The rating 2f is stored as "2.0", and the all-space text reaches the backend as no
        // review at all.
        assertEquals(listOf("2.0", null), listOf(stored.str("rating"), stored.str("review")))
    }

    @Test
    fun aFailedInstagramSignInReportsWithoutEndingTheApp() {
        val (_, other) = traveller("ines@trip.test", "Ines Melo")
        val (_, me) = Stub.signedIn("refuser@trip.test")
        val profile = profileOf(other)
        waitUntil { profile.profileLoaded() }
        profile.findViewById<View>(R.id.tvConnect).tap()
        // First attempt: the user denies access.
        answerInstagram("ana.travels", allow = false)
        // Again, and the page comes back with a code that Instagram never issued (or that was used).
        profile.findViewById<View>(R.id.tvConnect).tap()
        val webView = latestDialog()!!.window!!.decorView.webView()!!
        // Hands the client a redirect whose code the stub never issued.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://www.google.com?code=forged")
        // The stub logs that it refused the code; the app's exchange runs on another thread.
        waitUntil { "code forged refused" in Instagram.log }
        // the refusal then reaches the main looper (onFail) from the exchange's thread
        val end = System.currentTimeMillis() + 10000
        // Polls every 10 ms, for up to 10 seconds, until the main looper has queued work, then
        // runs that work.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
        // The refusal leaves the screen open, with the connect row still offered.
        assertFalse(profile.isFinishing)
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.llConnect).visibility)
        assertEquals("", backend.users[me]!!.str("instaToken"))
        // The default "x" shows the key was written as an empty string rather than left missing.
        assertEquals("", prefs.getString("access_token", "x"))
    }
}
