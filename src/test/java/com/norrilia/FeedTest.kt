/*
 * Runs the trip feed screens end to end under Robolectric against an in-process backend stub. Each
 * test creates users, trips and comments through Stub calls, then builds the home, listing,
 * detail, search and comment screens as real activities and drives them by taps. Every test starts
 * from the empty trips and comments tables that emptyFeed leaves, with the app-wide filter flag
 * cleared. Screen updates arrive asynchronously, so tests poll with waitUntil and advance the main
 * looper with settle before reading rows. Assertions read the views, or a snapshot of the stored
 * trip copied under the backend's lock.
 */
package com.norrilia

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.ConnectivityManager
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.norrilia.base.BaseActivity
import com.norrilia.stub.str
import com.facebook.internal.NativeProtocol
import android.os.Bundle
import com.norrilia.ui.home.HomeActivity
import com.norrilia.ui.home.hometrip.HomeTripFragment
import com.norrilia.ui.home.hometrip.explore.ExploreFragment
import com.norrilia.ui.home.hometrip.topicks.TopPicksFragment
import com.norrilia.ui.imageviewer.ImageViewerFragment
import com.norrilia.ui.loginsignup.LoginSignUpActivity
import com.norrilia.ui.tripdetail.TripDetailFragment
import com.norrilia.ui.tripdetail.choosepackage.ChoosePackageFragment
import com.norrilia.utils.TakeOffApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.time.Duration
import java.util.Calendar
import java.util.Date

/** The device's geocoding service without a network: every lookup fails, as Android's does offline. */
@Implements(Geocoder::class)
class OfflineGeocoder {
    /**
     * Robolectric routes Geocoder.getFromLocation(double, double, int) here because the signature
     * matches. The method never returns, so any caller gets the IOException in place of an address
     * list.
     */
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = throw IOException("Service not Available")
}

/**
 * Every test needs its trip rows in the backend first, then the screen under test, because the
 * screens load their data when they start.
 */
@RunWith(RobolectricTestRunner::class)
class FeedTest : AppTest() {
    /**
     * This is the one shared backend object. Each direct table access below locks on it, because
     * the screens under test can reach it while the test thread reads or clears it.
     */
    private val backend = Stub.backend
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is one day in milliseconds, 86,400,000. The value is a Long, so inDays * day is
     * computed in Long arithmetic and cannot overflow Int.
     */
    private val day = 24 * 3600 * 1000L

    /**
     * Clears the two tables the screens read and resets filterIsApplied. Without this, trips,
     * comments or a search filter left by an earlier test would change what the next test's feed
     * shows.
     */
    @Before
    fun emptyFeed() {
        // Both tables are cleared while holding the backend's lock, so nothing sees trips gone but
        // comments still present.
        synchronized(backend) {
            backend.table("trips").clear()
            backend.table("comments").clear()
        }
        TakeOffApp.filterIsApplied = false
    }

    /**
     * Gives a backend-formatted date inDays from now. For example, date(10) is now plus
     * 864,000,000 ms, and date(0) is today, which is used as the publish date.
     */
    private fun date(inDays: Int) = backend.date(Date(System.currentTimeMillis() + inDays * day))

    /** A trip created and published through the backend's endpoints, as its organizer's app does. */
    private fun newTrip(token: String, title: String, destination: String = "Lisbon, Portugal", category: String = "Beach",
                        startIn: Int = 10, groupSize: Int = 10, publish: Boolean = true, extra: String = "",
                        lists: String = """"highLights":[],"itemsIncluded":[],"notIncluded":[],"placeIncluded":[]"""): String {
        // Builds three image entries that all share one link made from the title's hash and the
        // image index. Each trip therefore carries exactly three images, which the detail pager
        // count of 3 relies on.
        val images = (1..3).joinToString(",") {
            val link = "${backend.url}uploads/${title.hashCode()}-$it.png"
            """{"original":"$link","thumbnail":"$link","thumbnail300":"$link","mediaType":"Image"}"""
        }
        // The trip starts startIn days ahead and ends five days after that. The price is always
        // 1200.0. Any extra text is spliced in right after lists, so it must begin with a comma,
        // as every caller's extra does.
        val id = Stub.createTrip(token, """{"title":"$title","destination":"$destination","description":"Days in $destination",
            "category":["$category"],"startDate":"${date(startIn)}","endDate":"${date(startIn + 5)}","publishDate":"${date(0)}",
            "groupSize":$groupSize,"price":1200.0,"tripImages":[$images],$lists$extra}""")
        // For a published trip this returns whatever Stub.publish gives back, and for a draft it
        // returns the created id. Callers use either value as the trip's id.
        return if (publish) Stub.publish(token, id) else id
    }

    /**
     * Copies the stored trip while holding the lock, so later backend writes cannot change what an
     * assertion reads. The !! throws if the id has no row.
     */
    private fun stored(id: String): JsonObject = synchronized(backend) { backend.table("trips")[id]!!.deepCopy() }

    /**
     * Yields false, not an exception, when the named array is absent from the trip.
     */
    private fun JsonObject.has(list: String, id: String) = getAsJsonArray(list)?.any { it.asString == id } == true

    /** Runs what the main looper has due in the next half second: layout passes and short delays. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Settles before and after scrolling. The first pass lets pending adapter updates lay out, and
     * the second binds the holder at position i. Without it, findViewHolderForAdapterPosition
     * returns null for rows off screen, and the !! fails.
     */
    private fun RecyclerView.row(i: Int): View {
        settle()
        scrollToPosition(i)
        settle()
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * An adapter not yet attached counts as zero rows, so waitUntil can poll before the screen has
     * loaded.
     */
    private fun RecyclerView.count() = adapter?.itemCount ?: 0

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads SwipeRefreshLayout's private listener field by reflection and calls onRefresh
     * directly, the same callback a pull gesture ends in. It depends on the support library
     * keeping the field named mListener.
     */
    private fun SwipeRefreshLayout.pull() =
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(this)
                    as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /**
     * setup() runs create, start, resume and visible, so the home fragments exist once this
     * returns.
     */
    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Returns the fragments hosted inside the HomeTripFragment in frameLayout. explore() and
     * topPicks() pick their tab from this list by type.
     */
    private fun HomeActivity.tabs() = (supportFragmentManager.findFragmentById(R.id.frameLayout) as HomeTripFragment).childFragmentManager.fragments

    private fun HomeActivity.explore() = tabs().filterIsInstance<ExploreFragment>().first().view!!

    private fun HomeActivity.topPicks() = tabs().filterIsInstance<TopPicksFragment>().first().view!!

    /**
     * Opens a BaseActivity, which picks its screen from the "check" extra, as the tripDetail and
     * tripListing intents here show.
     */
    private fun screen(intent: Intent): BaseActivity = Robolectric.buildActivity(BaseActivity::class.java, intent).setup().get()

    /**
     * Returns only after rlGone turns visible and the looper has settled. Callers can then read
     * detail views and tabs that are filled in after the trip loads.
     */
    private fun tripScreen(id: String) = screen(Intent(app, BaseActivity::class.java).putExtra("check", "tripDetail").putExtra("id", id))
            .also { trip -> waitUntil { trip.findViewById<View>(R.id.rlGone).visibility == View.VISIBLE }; settle() }

    /**
     * Every detail lookup goes through the fragment hosted in frameLayout. tab() finds a child tab
     * by its class, and its view is null until that tab has been created.
     */
    private fun BaseActivity.detail() = supportFragmentManager.findFragmentById(R.id.frameLayout) as TripDetailFragment

    private fun BaseActivity.tab(type: Class<*>) = detail().childFragmentManager.fragments.first { type.isInstance(it) }.view!!

    /**
     * Each call takes the next recorded started intent off the queue, so tests read them in the
     * order the taps started them.
     */
    private fun Activity.started(): Intent = shadowOf(this).nextStartedActivity

    /**
     * This throws if no dialog is showing, so it also checks that the login prompt has appeared.
     */
    private fun dialogTexts() = latestDialog()!!.window!!.decorView.texts()

    /**
     * Expects the login prompt on screen and accepts it with the default dialog button. It then
     * finishes a login in the started LoginSignUpActivity and waits for that activity to finish.
     * The prompted activity stays alive, so a later tap on it runs signed in.
     */
    private fun logIn(prompted: Activity, email: String) {
        assertTrue(app.getString(R.string.login_please_message) in dialogTexts())
        tapDialogButton()
        val next = prompted.started()
        assertEquals(LoginSignUpActivity::class.java.name, next.component!!.className)
        // The login activity is built from the very intent the prompt started, so any extras the
        // prompt passed along reach it.
        val login = Robolectric.buildActivity(LoginSignUpActivity::class.java, next).setup().get()
        login.findViewById<View>(R.id.tvLogin).tap()
        login.findViewById<EditText>(R.id.etEmail).setText(email)
        login.findViewById<EditText>(R.id.etPassword).setText("secret1")
        login.findViewById<View>(R.id.tvLogin).tap()
        waitUntil { login.isFinishing }
    }

    /**
     * A draft is created next to the published trip. The upcoming count of exactly 1 therefore
     * shows that drafts stay out of the explore feed.
     */
    @Test
    fun exploreShowsCategoriesTrendingAndUpcomingTripsToLikeSaveCommentAndOpen() {
        val (organizer, organizerId) = Stub.signUp("olga@feed.test", name = "Olga Organizer")
        val trip = newTrip(organizer, "Surf week")
        newTrip(organizer, "Draft trip", publish = false)
        val (_, me) = Stub.signedIn("explorer@feed.test")
        val home = home()
        val explore = home.explore()
        val upcoming = explore.findViewById<RecyclerView>(R.id.rvUpcoming)
        val categories = explore.findViewById<RecyclerView>(R.id.rvCategory)
        waitUntil { upcoming.count() == 1 && categories.count() == 7 }
        assertEquals("Surf week", explore.findViewById<RecyclerView>(R.id.rvTrending).row(0).text(R.id.tvTitle))
        val row = upcoming.row(0)
        assertEquals("Olga Organizer", row.text(R.id.tvName))
        // The stored price of 1200.0 is shown as "$1,200" and the group size of 10 as "10" left.
        assertEquals("$1,200", row.text(R.id.tvPrice))
        assertEquals("10 " + app.getString(R.string.text_sport_left), row.text(R.id.tvLeft))

        // The row at index 1 of the categories list opens the listing for "Beach", the category
        // newTrip uses by default.
        categories.row(1).tap()
        val listing = home.started()
        assertEquals("tripListing", listing.getStringExtra("check"))
        assertEquals("Beach", listing.getStringExtra("name"))

        // Like and save are checked on the stored trip, because the taps only start asynchronous
        // calls. The "1 Likes ·" text is then read from the same row view.
        row.findViewById<View>(R.id.ivLike).tap()
        row.findViewById<View>(R.id.ivSaved).tap()
        waitUntil { stored(trip).has("likedBy", me) && stored(trip).has("savedBy", me) }
        assertEquals("1 Likes \u00b7", row.text(R.id.tvLike))

        // The comment dialog is found by its "comment" tag. Posting is awaited on its list, and
        // after dismissal the upcoming row is re-read until its comment count becomes " 1
        // Comments", with its leading space.
        row.findViewById<View>(R.id.ivComment).tap()
        val comments = home.supportFragmentManager.findFragmentByTag("comment") as DialogFragment
        waitUntil { !loading() }
        comments.view!!.findViewById<EditText>(R.id.etComment).setText("Count me in")
        comments.view!!.findViewById<View>(R.id.ivPost).tap()
        waitUntil { comments.view!!.findViewById<RecyclerView>(R.id.rvComment).count() == 1 }
        comments.dismiss()
        waitUntil { settle(); upcoming.findViewHolderForAdapterPosition(0)?.itemView?.text(R.id.tvComment) == " 1 Comments" }
        assertEquals("Count me in", synchronized(backend) { backend.table("comments").values.single().str("comment") })

        // Tapping the card opens the organizer's profile, while tapping rlClickMe in the same row
        // opens the trip detail.
        upcoming.row(0).findViewById<View>(R.id.card).tap()
        val organizerProfile = home.started()
        assertEquals("otherProfileDetail", organizerProfile.getStringExtra("check"))
        assertEquals(organizerId, organizerProfile.getStringExtra("userId"))
        upcoming.row(0).findViewById<View>(R.id.rlClickMe).tap()
        assertEquals(trip, home.started().getStringExtra("id"))
    }

    /**
     * Eleven published trips are created, one more than the ten the test name gives per page, and
     * the picker likes only trips[6] beforehand.
     */
    @Test
    fun topPicksComeInPagesOfTenOnTwoColumnsAndOpenTheTrip() {
        val (organizer, _) = Stub.signUp("picks@feed.test")
        val trips = (1..11).map { newTrip(organizer, "Pick $it") }
        val (token, _) = Stub.signedIn("picker@feed.test")
        Stub.call("PUT", "user/likeUnlikeTrips", token, form = mapOf("tripId" to trips[6], "isLike" to "true"))
        val home = home()
        val picks = home.topPicks().findViewById<RecyclerView>(R.id.rvTop)
        // Before the second page loads, the eleven rows are expected to be ten trips in single
        // columns plus a row at position 10 that spans both columns.
        waitUntil { picks.count() == 11 }
        assertEquals(2, (picks.layoutManager as GridLayoutManager).spanCount)
        assertEquals(2, (picks.layoutManager as GridLayoutManager).spanSizeLookup.getSpanSize(10))
        assertEquals(1, (picks.layoutManager as GridLayoutManager).spanSizeLookup.getSpanSize(0))
        settle()
        val scroll = home.topPicks().findViewById<NestedScrollView>(R.id.nested)
        // Offline at the bottom: the next page is asked for at the next scroll to the bottom.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val online = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        shadowOf(connectivity).setActiveNetworkInfo(online)
        scroll.scrollTo(0, 0)
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        // The wait ends when position 10 reports view type 1, so the full-width row there has been
        // replaced by the eleventh trip.
        waitUntil { picks.count() == 11 && picks.adapter!!.getItemViewType(10) == 1 }
        // The first pick opens trips[6], the only trip liked before the screen loaded.
        picks.row(0).tap()
        val open = home.started()
        assertEquals("tripDetail", open.getStringExtra("check"))
        assertEquals(trips[6], open.getStringExtra("id"))
    }

    /**
     * The Lisbon trip starts in 10 days with room for 10, and the Porto trip starts in 40 days
     * with room for 2. A filter of Lisbon, days 5 to 20 and 3 guests therefore leaves only the
     * Lisbon trip.
     */
    @Test
    @Config(shadows = [KnownPlacesGeocoder::class])
    fun searchFilterNarrowsExploreAndTopPicksUntilClearedOrPulled() {
        val (organizer, _) = Stub.signUp("search@feed.test")
        newTrip(organizer, "Lisbon lights", destination = "Lisbon, Portugal", startIn = 10, groupSize = 10)
        newTrip(organizer, "Porto wine", destination = "Porto, Portugal", startIn = 40, groupSize = 2)
        Stub.signedIn("seeker@feed.test")
        val home = home()
        val upcoming = home.explore().findViewById<RecyclerView>(R.id.rvUpcoming)
        val picks = home.topPicks().findViewById<RecyclerView>(R.id.rvTop)
        waitUntil { upcoming.count() == 2 && picks.count() == 2 }

        home.findViewById<View>(R.id.tvSearch).tap()
        var search = home.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().first().view!!
        val popular = search.findViewById<RecyclerView>(R.id.rvPopular)
        waitUntil { popular.count() == 2 }
        search.findViewById<View>(R.id.tvDestination).tap()
        // The place picker's result is delivered by hand with a name and coordinates. The
        // destination then shows the picked name, and the geocoder is shadowed by
        // KnownPlacesGeocoder.
        val pick = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("place_name", "Lisbon")
                .putExtra("place_latitude", 38.72).putExtra("place_longitude", -9.14))
        assertEquals("Lisbon", search.text(R.id.tvDestination))
        // Sets the from date 5 days ahead and the to date 20 days ahead, each through its own date
        // dialog, confirmed with the dialog's default button.
        for ((field, inDays) in listOf(R.id.tvFromDate to 5, R.id.tvToDate to 20)) {
            search.findViewById<View>(field).tap()
            val on = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() + inDays * day }
            (latestDialog() as DatePickerDialog).updateDate(on.get(Calendar.YEAR), on.get(Calendar.MONTH), on.get(Calendar.DAY_OF_MONTH))
            tapDialogButton()
        }
        // Three taps on rlPlus set the guest count to 3, above the Porto trip's group size of 2.
        repeat(3) { search.findViewById<View>(R.id.rlPlus).tap() }
        assertEquals("3", search.text(R.id.tvGuest))
        search.findViewById<View>(R.id.ivTick).tap()
        // The filter narrows both feeds, so both are awaited before the remaining row is read.
        waitUntil { upcoming.count() == 1 && picks.count() == 1 }
        assertEquals("Lisbon lights", upcoming.row(0).text(R.id.tvTripName))

        // A reopened search dialog is added after the first one, so last() picks it up. It still
        // shows the earlier destination until tvReset clears the fields.
        home.findViewById<View>(R.id.tvSearch).tap()
        search = home.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().view!!
        assertEquals("Lisbon", search.text(R.id.tvDestination))
        search.findViewById<View>(R.id.tvReset).tap()
        assertEquals("", search.text(R.id.tvFromDate))
        search.findViewById<View>(R.id.ivTick).tap()
        waitUntil { upcoming.count() == 2 && picks.count() == 2 }

        // Picking a popular destination applies that place as the filter. The second popular row
        // is Porto, and applying it leaves only the Porto trip.
        home.findViewById<View>(R.id.tvSearch).tap()
        search = home.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().view!!
        waitUntil { search.findViewById<RecyclerView>(R.id.rvPopular).count() == 2 }
        val porto = search.findViewById<RecyclerView>(R.id.rvPopular).row(1)
        assertEquals("Porto, Portugal", porto.text(R.id.tvLocation))
        porto.tap()
        search.findViewById<View>(R.id.ivTick).tap()
        waitUntil { upcoming.count() == 1 }
        assertEquals("Porto wine", upcoming.row(0).text(R.id.tvTripName))
        // A pull on the explore list drops the filter, bringing back both trips and clearing
        // filterIsApplied.
        home.explore().findViewById<SwipeRefreshLayout>(R.id.swipe).pull()
        waitUntil { upcoming.count() == 2 }
        assertFalse(TakeOffApp.filterIsApplied)
    }

    /**
     * With the offline geocoder shadow, the same place result as in the filter test leaves
     * tvDestination empty instead of showing "Lisbon".
     */
    @Test
    @Config(shadows = [OfflineGeocoder::class])
    fun aPlacePickedWhileTheGeocoderIsOfflineLeavesTheDestinationBlank() {
        val home = home()
        home.findViewById<View>(R.id.tvSearch).tap()
        val search = home.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().first().view!!
        search.findViewById<View>(R.id.tvDestination).tap()
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
                .putExtra("place_name", "Lisbon").putExtra("place_latitude", 38.72).putExtra("place_longitude", -9.14))
        assertEquals("", search.text(R.id.tvDestination))
    }

    /**
     * Creates 21 Hiking trips with start dates 11 to 31 days ahead, plus one Beach trip that the
     * Hiking listing must leave out.
     */
    @Test
    fun categoryListingComesInPagesOfTwentyWithoutRemove() {
        val (organizer, _) = Stub.signUp("hiking@feed.test")
        val trips = (1..21).map { newTrip(organizer, "Hike $it", category = "Hiking", startIn = 10 + it) }
        newTrip(organizer, "Beach day", category = "Beach")
        val listing = screen(Intent(app, BaseActivity::class.java).putExtra("check", "tripListing").putExtra("name", "Hiking"))
        val rows = listing.findViewById<RecyclerView>(R.id.rvTrips)
        // The first wait expects 21 rows before any scroll, which means 20 trips plus one more row
        // at position 20.
        waitUntil { rows.count() == 21 }
        assertEquals("Hiking", listing.findViewById<TextView>(R.id.tvTitle).text.toString())
        val first = rows.row(0)
        assertEquals("Hike 1", first.text(R.id.tvHotelName))
        assertEquals(View.GONE, first.findViewById<View>(R.id.ivRemove).visibility)
        // A large scroll reaches the end of the list. The wait then ends when position 20 becomes
        // view type 1, holding "Hike 21", which is trips[20].
        rows.scrollBy(0, 100000)
        waitUntil { rows.count() == 21 && rows.adapter!!.getItemViewType(20) == 1 }
        assertEquals("Hike 21", rows.row(20).text(R.id.tvHotelName))
        rows.row(20).findViewById<View>(R.id.rlClickMe).tap()
        assertEquals(trips[20], listing.started().getStringExtra("id"))
    }

    /**
     * The organizer posts twelve comments, "Note 1" through "Note 12", before the reader opens the
     * trip.
     */
    @Test
    fun commentsPageBackOnSwipeAndAPostUpdatesTheTripsCount() {
        val (organizer, _) = Stub.signUp("talk@feed.test", name = "Talk Organizer")
        val trip = newTrip(organizer, "Chatty trip")
        repeat(12) { Stub.call("PUT", "user/postComments", organizer, form = mapOf("tripId" to trip, "comment" to "Note ${it + 1}")) }
        Stub.signedIn("reader@feed.test", name = "Rita Reader")
        val screen = tripScreen(trip)
        assertEquals("0 Likes \u00b7 12 Comments", screen.findViewById<TextView>(R.id.tvLikeComment).text.toString())
        screen.findViewById<View>(R.id.ivComment).tap()
        val dialog = (screen.supportFragmentManager.findFragmentByTag("comment") as DialogFragment).view!!
        val list = dialog.findViewById<RecyclerView>(R.id.rvComment)
        // The first page holds ten comments starting at "Note 3", so notes 3 to 12 load first. A
        // pull then brings in the two older ones, putting "Note 1" at position 0.
        waitUntil { list.count() == 10 }
        assertEquals("Note 3", list.row(0).text(R.id.tvComment))
        dialog.findViewById<SwipeRefreshLayout>(R.id.swipe).pull()
        waitUntil { list.count() == 12 }
        assertEquals("Note 1", list.row(0).text(R.id.tvComment))
        // The text is posted with surrounding spaces. It is stored as "Thirteenth", appended at
        // position 12 under the reader's name, and the detail header's count rises from 12 to 13.
        dialog.findViewById<EditText>(R.id.etComment).setText("  Thirteenth  ")
        dialog.findViewById<View>(R.id.ivPost).tap()
        waitUntil { list.count() == 13 }
        assertEquals("Rita Reader", list.row(12).text(R.id.tvUserName))
        assertEquals("0 Likes \u00b7 13 Comments", screen.findViewById<TextView>(R.id.tvLikeComment).text.toString())
        assertEquals("Thirteenth", synchronized(backend) { backend.table("comments").values.last().str("comment") })
    }

    /**
     * The trip carries two packages priced 900 and 1500, one leader, one FAQ and a one-day
     * itinerary, plus an empty notIncluded list, so each of the seven tabs has something to check.
     */
    @Test
    fun tripDetailShowsItsTabsAndLetsAVisitorLikeSaveAndReachTheOrganizer() {
        val (organizer, organizerId) = Stub.signUp("detail@feed.test", name = "Dana Detail")
        val trip = newTrip(organizer, "Alps traverse", destination = "Chamonix, France", category = "Hiking",
                lists = """"highLights":["Glaciers"],"itemsIncluded":["Tent"],"notIncluded":[],"placeIncluded":["Mer de Glace"]""", extra = """,
            "welcomeMessage":"Welcome aboard",
            "itinerary":[{"date":"${date(10)}","day":1,"division":[{"venue":"Base camp","time":"09:00","description":"Meet"}]}],
            "accomodationPackage":[{"name":"Hut","desc":"Shared hut","price":900,"image":[{"thumbnail":"h1","original":"h1"}]},
                {"name":"Lodge","desc":"Private room","price":1500,"image":[{"thumbnail":"l1","original":"l1"},{"thumbnail":"l2","original":"l2"}]}],
            "leaders":[{"name":"Lea Leader","profession":"Guide","desc":"20 summits"}],
            "faq":[{"question":"Boots?","answer":"Bring your own"}]""")
        val (_, me) = Stub.signedIn("visitor@feed.test")
        val home = home()
        val explore = home.explore()
        waitUntil { explore.findViewById<RecyclerView>(R.id.rvUpcoming).count() == 1 }
        explore.findViewById<RecyclerView>(R.id.rvUpcoming).row(0).findViewById<View>(R.id.rlClickMe).tap()
        val screen = screen(home.started())
        waitUntil { screen.findViewById<View>(R.id.rlGone).visibility == View.VISIBLE }
        settle()
        assertEquals("Alps traverse", screen.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals("Dana Detail", screen.findViewById<TextView>(R.id.tvOrganizerName).text.toString())
        // The base price shows the Hut package's 900, not the trip's own price of 1200.
        assertEquals("$900", screen.findViewById<TextView>(R.id.tvBasePrice).text.toString())
        // The header pager holds the three images that newTrip attaches to every trip.
        assertEquals(3, screen.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        val tabs = screen.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Details", "Itinerary", "Travellers", "Packages", "Leaders", "FAQs", "Refund"),
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val details = screen.tab(com.norrilia.ui.tripdetail.DetailFragment::class.java)
        assertEquals("Chamonix, France", details.text(R.id.tvDestination))
        assertEquals(" \u2022 Hiking", details.text(R.id.tvCategory))
        // The notIncluded list is empty, so its field shows the no_items string.
        assertEquals(app.getString(R.string.no_items), details.text(R.id.tvItemsNot))
        assertTrue("Base camp" in screen.tab(com.norrilia.ui.tripdetail.ItineraryListFragment::class.java).texts())
        assertTrue(screen.tab(com.norrilia.ui.tripdetail.travellers.TravellersFragment::class.java).text(R.id.tvCount).startsWith("0 going \u00b7 0 Invites"))
        val packages = screen.tab(com.norrilia.ui.tripdetail.PackageFragment::class.java).findViewById<RecyclerView>(R.id.rvAccomodation)
        assertEquals("Lodge", packages.row(1).text(R.id.tvName))
        assertTrue("Lea Leader" in screen.tab(com.norrilia.ui.home.createtrip.leader.LeaderListFragment::class.java).texts())
        assertTrue("Bring your own" in screen.tab(com.norrilia.ui.home.createtrip.faq.FAQListFragment::class.java).texts())
        // The Refund tab is only looked up. The !! inside tab() fails if that tab has no view.
        screen.tab(com.norrilia.ui.tripdetail.RefundPolicyFragment::class.java)

        // The visitor likes and saves the trip, which is then checked on the stored trip and in
        // the header texts. Since the visitor is not the creator, ivDelete stays gone.
        screen.findViewById<View>(R.id.ivLike).tap()
        screen.findViewById<View>(R.id.tvSaved).tap()
        waitUntil { stored(trip).has("likedBy", me) && stored(trip).has("savedBy", me) }
        assertEquals("1 Likes \u00b7 0 Comments", screen.findViewById<TextView>(R.id.tvLikeComment).text.toString())
        assertEquals(app.getString(R.string.saved_trip), screen.findViewById<TextView>(R.id.tvSaved).text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ivDelete).visibility)

        // The organizer icon opens the profile for the organizer's id, and chat opens a chatScreen
        // addressed by the organizer's name.
        screen.findViewById<View>(R.id.ivOrganizer).tap()
        assertEquals(organizerId, screen.started().getStringExtra("userId"))
        screen.findViewById<View>(R.id.ivChat).tap()
        val chat = screen.started()
        assertEquals("chatScreen", chat.getStringExtra("check"))
        assertEquals("Dana Detail", chat.getStringExtra("userName"))

        // Tapping the second package row adds a ChoosePackageFragment whose "position" argument is
        // 1, matching the tapped row.
        packages.row(1).tap()
        settle()
        val choose = screen.supportFragmentManager.fragments.filterIsInstance<ChoosePackageFragment>().single()
        assertEquals(1, choose.arguments!!.getInt("position"))
        assertTrue("Lodge" in choose.view!!.texts())
    }

    /**
     * The creator views their own trip. Delete is shown, while chat and package choice are hidden.
     */
    @Test
    fun theCreatorSeesWhoIsInvitedAndDeletesTheTrip() {
        val (token, _) = Stub.signedIn("creator@feed.test", name = "Cora Creator")
        val trip = newTrip(token, "My own trip")
        val (_, ivy) = Stub.signUp("ivy@feed.test", name = "Ivy Invitee")
        // Two invites are sent: invitedMode 0 targets a user id, and invitedMode 2 targets a phone
        // number. The second list row shows the country code joined to the number, "+15550101".
        Stub.call("PUT", "user/inviteToTrip", token, form = mapOf("tripId" to trip, "invitedMode" to "0", "userId" to ivy))
        Stub.call("PUT", "user/inviteToTrip", token, form = mapOf("tripId" to trip, "invitedMode" to "2", "mobileNo" to "5550101",
                "countryCode" to "+1", "tripUrl" to "https://link.tripservice.example/x"))
        val screen = tripScreen(trip)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ivDelete).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ivChat).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rlChoosePackage).visibility)
        screen.findViewById<View>(R.id.tvInvitedPeople).tap()
        val invited = (screen.supportFragmentManager.findFragmentByTag("InvitedPeoplet") as DialogFragment).view!!
        settle()
        val rows = invited.findViewById<RecyclerView>(R.id.rvList)
        assertEquals("Ivy Invitee", rows.row(0).text(R.id.tvName))
        assertEquals("+15550101", rows.row(1).text(R.id.tvPrice))
        (screen.supportFragmentManager.findFragmentByTag("InvitedPeoplet") as DialogFragment).dismiss()

        // Deleting finishes the screen and marks the stored trip isCancelled rather than removing
        // its row.
        screen.findViewById<View>(R.id.ivDelete).tap()
        waitUntil { screen.isFinishing }
        assertTrue(stored(trip).get("isCancelled").asBoolean)
        assertEquals(app.getString(R.string.msg_updated_deleted), ShadowToast.getTextOfLatestToast())
    }

    /**
     * The trip's share link is expected to begin with the base URL from the norrilia.shortLinkBase
     * property, or its default. Sharing starts the Facebook share activity for a result.
     */
    @Test
    fun sharingShortensTheTripsLinkAndTheShareDialogAnswersTheFragment() {
        val (token, _) = Stub.signedIn("share@feed.test")
        val trip = newTrip(token, "Share me")
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        val screen = tripScreen(trip)
        screen.findViewById<View>(R.id.ivShare).tap()
        var share: Intent? = null
        // The share intent is captured from inside the poll, because it is started for a result
        // only after the link has been made.
        waitUntil { shadowOf(screen).nextStartedActivityForResult?.also { share = it.intent } != null }
        assertTrue(screen.detail().link.startsWith(System.getProperty("norrilia.shortLinkBase", "https://link.tripservice.example/")))
        assertEquals("com.facebook.FacebookActivity", share!!.component!!.className)
        // Builds the result the Facebook share activity would return, carrying a postId. It is fed
        // back as RESULT_OK so the screen shows msg_share_done.
        val posted = NativeProtocol.createProtocolResultIntent(share, Bundle().apply { putString("postId", "42") }, null)
        shadowOf(screen).receiveResult(share, Activity.RESULT_OK, posted)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.msg_share_done), ShadowToast.getTextOfLatestToast())
    }

    /**
     * The Cabin package has two images and the Tent package has one, so the viewer's page count
     * tells which set was opened.
     */
    @Test
    fun theImageViewerOpensAtTheTappedImageOfTheTripAndOfAPackage() {
        val (token, _) = Stub.signUp("images@feed.test")
        val trip = newTrip(token, "Photo trip", extra = ""","accomodationPackage":[
            {"name":"Tent","desc":"Camp","price":100,"image":[{"thumbnail":"t1","original":"t1"}]},
            {"name":"Cabin","desc":"Wood","price":300,"image":[{"thumbnail":"c1","original":"c1"},{"thumbnail":"c2","original":"c2"}]}]""")
        val screen = tripScreen(trip)
        val pager = screen.findViewById<ViewPager>(R.id.viewPager)
        // After moving the header pager to item 1, the test taps its second child. The viewer then
        // opens over the trip's three images at index 1.
        pager.currentItem = 1
        settle()
        pager.getChildAt(1).tap()
        var viewer = screen(screen.started())
        val images = (viewer.supportFragmentManager.findFragmentById(R.id.frameLayout) as ImageViewerFragment).view!!.findViewById<ViewPager>(R.id.vpImages)
        assertEquals(3, images.adapter!!.count)
        assertEquals(1, images.currentItem)

        // Tapping the image of package row 1 opens the viewer on Cabin's two images, starting at
        // index 0.
        val packages = screen.tab(com.norrilia.ui.tripdetail.PackageFragment::class.java).findViewById<RecyclerView>(R.id.rvAccomodation)
        packages.row(1).findViewById<View>(R.id.ivImage).tap()
        viewer = screen(screen.started())
        val cabin = (viewer.supportFragmentManager.findFragmentById(R.id.frameLayout) as ImageViewerFragment).view!!.findViewById<ViewPager>(R.id.vpImages)
        assertEquals(2, cabin.adapter!!.count)
        assertEquals(0, cabin.currentItem)
    }

    /**
     * The guest account is only signed up, not signed in, so liking or saving first prompts for
     * login.
     */
    @Test
    fun aGuestIsAskedToLogInToLikeOrSaveAndThenCanDoIt() {
        val (organizer, _) = Stub.signUp("guestorg@feed.test")
        val trip = newTrip(organizer, "Open to all")
        val (_, me) = Stub.signUp("guest@feed.test")
        val home = home()
        val upcoming = home.explore().findViewById<RecyclerView>(R.id.rvUpcoming)
        waitUntil { upcoming.count() == 1 }
        upcoming.row(0).findViewById<View>(R.id.ivSaved).tap()
        assertTrue(app.getString(R.string.login_please_message) in dialogTexts())
        // android.R.id.button2 is the negative dialog button, so the prompt is declined and
        // nothing is saved.
        tapDialogButton(android.R.id.button2)
        upcoming.row(0).findViewById<View>(R.id.rlClickMe).tap()
        val screen = screen(home.started())
        waitUntil { screen.findViewById<View>(R.id.rlGone).visibility == View.VISIBLE }
        // The like tapped before login is not stored. It is stored only after logIn has signed the
        // guest in on this same screen.
        screen.findViewById<View>(R.id.ivLike).tap()
        assertFalse(stored(trip).has("likedBy", me))
        logIn(screen, "guest@feed.test")
        screen.findViewById<View>(R.id.ivLike).tap()
        waitUntil { stored(trip).has("likedBy", me) }
        assertEquals("1 Likes \u00b7 0 Comments", screen.findViewById<TextView>(R.id.tvLikeComment).text.toString())
    }

    /**
     * The trips table was emptied before this test and no trip has been created yet, so the first
     * detail screen finds no row for its id.
     */
    @Test
    fun tripDetailErrorsAndWhatAnUnpublishedTripRefuses() {
        Stub.signedIn("errors@feed.test")
        val missing = screen(Intent(app, BaseActivity::class.java).putExtra("check", "tripDetail").putExtra("id", "000000000000000000000000"))
        waitUntil { "This trip does not exist" in missing.texts() }
        val (token, _) = Stub.signedIn("drafts@feed.test")
        // A draft refuses both sharing and inviting with error texts, and its invited list shows
        // no_data_available.
        val draft = tripScreen(newTrip(token, "Still a draft", publish = false))
        draft.findViewById<View>(R.id.ivShare).tap()
        waitUntil { app.getString(R.string.error_share) in draft.texts() }
        draft.findViewById<View>(R.id.tvInvite).tap()
        waitUntil { app.getString(R.string.error_invite) in draft.texts() }
        draft.findViewById<View>(R.id.tvInvitedPeople).tap()
        waitUntil { app.getString(R.string.no_data_available) in draft.texts() }
    }
}
