/*
 * Robolectric UI tests that drive a trip's creation screens: itinerary days and stops, Foursquare
 * and map venue picks, own room packages, and hotel packages paid later, in full or by deposit.
 * Each test signs in an account through Stub, creates a Lisbon trip directly on the shared
 * backend, and opens BaseActivity on that trip's checklist, which must finish loading before any
 * tile is tapped. From there the test taps views, waits with waitUntil for asynchronous results,
 * and answers dialogs and picker results through Robolectric shadows. At the end it reads the
 * backend's trips table to check what the screens saved.
 */
package com.norrilia

import android.Manifest
import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.norrilia.base.BaseActivity
import com.norrilia.stub.billing
import com.norrilia.ui.home.createtrip.addownpackage.AddOwnPackageFragment
import com.norrilia.ui.home.createtrip.checklist.CheckListFragment
import com.norrilia.ui.home.createtrip.itinerary.AttractionFragment
import com.norrilia.ui.home.createtrip.itinerary.CoffeeFragment
import com.norrilia.ui.home.createtrip.itinerary.EditActivityDialogFragment
import com.norrilia.ui.home.createtrip.itinerary.FoodFragment
import com.norrilia.ui.home.createtrip.itinerary.FoursquareFragment
import com.norrilia.ui.home.createtrip.itinerary.ItineraryFragment
import com.norrilia.ui.home.createtrip.itinerary.MapFragment
import com.norrilia.ui.home.createtrip.itinerary.ShoppingFragment
import com.norrilia.ui.home.createtrip.packagelist.PackageListFragment
import com.norrilia.ui.home.createtrip.pickhotels.HotelDetailFragment
import com.norrilia.ui.home.createtrip.pickhotels.PickHotelsFragment
import com.norrilia.ui.home.createtrip.pickhotels.SearchHotelActivity
import com.norrilia.ui.home.createtrip.pickhotels.hotelpayment.SelectPayTypeFragment
import com.norrilia.ui.home.createtrip.setuppayment.CardListingFragment
import com.norrilia.ui.tripdetail.TripDetailFragment
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The Config installs KnownPlacesGeocoder as a shadow, and the street and city texts asserted
 * after place picks (the castle street, Porto) are what these tests expect it to return for the
 * picked coordinates.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KnownPlacesGeocoder::class])
class ItineraryPackagesTest : AppTest() {
    /**
     * One backend object is shared with Stub, so its tables, uploaded files and billing state are
     * what the screens talk to and what the assertions read.
     */
    private val backend = Stub.backend
    /**
     * A getter rather than a stored value, so every access asks RuntimeEnvironment for the
     * application of the test that is currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume, so its first fragment is
     * attached and laid out before the caller touches it.
     */
    private fun open(intent: Intent): AppCompatActivity = Robolectric.buildActivity(BaseActivity::class.java, intent).setup().get()

    /**
     * Only top-level fragments are searched, not child fragments. The last instance of T is taken
     * as the one on screen, and the call throws if none is attached.
     */
    private inline fun <reified T : Fragment> AppCompatActivity.top(): T = supportFragmentManager.fragments.filterIsInstance<T>().last()

    /**
     * Throws if the fragment has no view yet, so call it only on fragments that have been created
     * and shown.
     */
    private fun <T : View> Fragment.v(id: Int): T = view!!.findViewById(id)

    private fun Fragment.tap(id: Int) = v<View>(id).tap()

    private fun Fragment.type(id: Int, text: String) = v<EditText>(id).setText(text)

    /**
     * Idles the main looper first, so posted work such as toasts or snackbars has run before the
     * texts are searched.
     */
    private fun Activity.shows(text: String): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        return text in texts()
    }

    /**
     * One day is 86,400,000 ms. The L suffix keeps the product a Long: date(40) is 3,456,000,000
     * ms ahead, above Int's 2,147,483,647. backend.date then formats the instant the way the app
     * sends it.
     */
    private fun date(daysAhead: Int): String = backend.date(java.util.Date(System.currentTimeMillis() + daysAhead * 86_400_000L))

    /** A trip to Lisbon (by default of three days) made through the backend as step one and two make it; its id. */
    private fun newTrip(token: String, start: String = date(40), end: String = date(42)): String = Stub.createTrip(token, """{"title":"Lisbon weekend","destination":"Lisbon",
        "latitude":"38.7223","longitude":"-9.1393","startDate":"$start","endDate":"$end","publishDate":"${date(1)}",
        "travellersInfo":"0","isPrivate":false,"groupSize":4,"category":["Beach"],"description":"By the river",
        "welcomeMessage":"Hello","isFree":true,"placeIncluded":[],"itemsIncluded":[],"notIncluded":[],"highLights":[],"tripImages":[{"original":"${backend.url}uploads/a.jpg","mediaType":"Image"}]}""")

    /**
     * Holds the backend's monitor while reading, and deepCopy gives a snapshot that later backend
     * writes cannot change. The !! fails the test if the trip id is not in the table.
     */
    private fun trip(id: String): JsonObject = synchronized(backend) { backend.table("trips")[id]!!.deepCopy() }

    /** The checklist as My trips opens it, loaded. */
    private fun checklist(tripId: String): Pair<AppCompatActivity, CheckListFragment> {
        // The check extra "checkList" together with the trip id opens the checklist for that trip,
        // the same way My trips does.
        val screen = open(Intent(app, BaseActivity::class.java).putExtra("check", "checkList").putExtra("id", tripId))
        val list = screen.top<CheckListFragment>()
        // A non-empty tvName is taken as the sign that the trip has loaded, so later taps act on
        // real data.
        waitUntil { list.v<TextView>(R.id.tvName).text.isNotEmpty() }
        return screen to list
    }

    /** A new trip's itinerary, opened from its checklist. */
    private fun itinerary(email: String, start: String = date(40), end: String = date(42)): Triple<AppCompatActivity, ItineraryFragment, String> {
        // Only the token half of the signed-in pair is needed to create the trip.
        val (token, _) = Stub.signedIn(email)
        val tripId = newTrip(token, start, end)
        val (screen, list) = checklist(tripId)
        list.tap(R.id.rlIteneries)
        // screen.top() infers ItineraryFragment from the Triple's declared type.
        return Triple(screen, screen.top(), tripId)
    }

    /**
     * getChildAt indexes the rows currently attached to the RecyclerView, not adapter positions,
     * so i must name a row that is laid out.
     */
    private fun ItineraryFragment.day(i: Int): View = v<RecyclerView>(R.id.rvItinearary).getChildAt(i)

    private fun View.stops(): RecyclerView = findViewById(R.id.rvItems)

    /**
     * Assumes the last dialog shown is the time picker opened by the previous tap. The cast fails
     * otherwise. The chosen time is set, then confirmed with the positive button.
     */
    private fun pickTime(hour: Int, minute: Int) {
        val dialog = latestDialog() as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).tap()
    }

    /**
     * Writes a width by width ARGB PNG into the cache directory and returns the file. PNG is
     * lossless, so the quality of 100 has no effect.
     */
    private fun image(name: String, width: Int): File = File(app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The add tile of an image list, then the gallery, answered with a new photo; waits for its upload. */
    private fun addPhoto(screen: AppCompatActivity, tile: View, name: String) {
        // The file count is read before the tap, so the wait below can see exactly one new upload.
        val uploads = backend.files.size
        tile.tap()
        (latestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // Robolectric records the gallery intent without starting anything, so the result is fed
        // back by hand with a Uri of a freshly written 900 by 900 image.
        val pick = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image(name, 900))))
        // Done once the backend holds one more file and no dialog is still showing, for example a
        // progress dialog.
        waitUntil { backend.files.size == uploads + 1 && latestDialog()?.isShowing != true }
    }

    /**
     * A default trip spans date(40) to date(42), three calendar days. The itinerary starts with
     * one day, and each ivDayBreak adds the next one.
     */
    @Test
    fun itineraryHasOneDayPerDateTransportStopsAndShowsInTheTripDetail() {
        val (screen, itinerary, tripId) = itinerary("days@trip.test")
        val days = itinerary.v<RecyclerView>(R.id.rvItinearary)
        // Only the first day exists before any day break is tapped.
        assertEquals(1, days.adapter!!.itemCount)
        itinerary.day(0).findViewById<View>(R.id.ivDayBreak).tap()
        itinerary.day(1).findViewById<View>(R.id.ivDayBreak).tap()
        assertEquals(3, days.adapter!!.itemCount)
        itinerary.day(2).findViewById<View>(R.id.ivDayBreak).tap()
        // A fourth day would go past the trip's end date, so error_days_count is shown and the
        // count stays at 3.
        assertTrue(screen.shows(screen.getString(R.string.error_days_count)))
        assertEquals(3, days.adapter!!.itemCount)
        // Day rows are labelled with the day string, the day's number and " - " before the rest of
        // the label.
        assertTrue(itinerary.day(2).findViewById<TextView>(R.id.tvDayName).text.startsWith(screen.getString(R.string.day) + "3 - "))
        itinerary.day(0).findViewById<View>(R.id.llTrans).tap()
        val transport = latestDialog()!!
        // Saving a transport stop with no note is refused with the error_note toast, and the
        // dialog stays open for the next steps.
        transport.findViewById<View>(R.id.tvSave).tap()
        assertEquals(screen.getString(R.string.error_note), ShadowToast.getTextOfLatestToast())
        transport.findViewById<View>(R.id.ivTrain).tap()
        transport.findViewById<EditText>(R.id.etNote).setText("Train from Porto")
        transport.findViewById<View>(R.id.tvTime).tap()
        pickTime(8, 5)
        transport.findViewById<View>(R.id.tvSave).tap()
        assertTrue(!transport.isShowing)
        // The chosen transport's label, the time formatted as two-digit hour and minute, and the
        // note fill the stop's three text views.
        assertEquals(listOf("Take a train", "08:05", "Train from Porto"), listOf(R.id.tvName, R.id.tvTime, R.id.tvDescription)
                .map { itinerary.day(0).stops().getChildAt(0).findViewById<TextView>(it).text.toString() })
        // Editing the stop and saving it unchanged must leave it intact for the save below.
        itinerary.day(0).stops().getChildAt(0).findViewById<View>(R.id.ivEdit).tap()
        latestDialog()!!.findViewById<View>(R.id.tvSave).tap()
        // tvAdd saves the itinerary and returns the frame to the checklist with the msg_itinearry
        // toast.
        itinerary.tap(R.id.tvAdd)
        waitUntil { screen.supportFragmentManager.findFragmentById(R.id.frameLayout) is CheckListFragment }
        assertEquals(screen.getString(R.string.msg_itinearry), ShadowToast.getTextOfLatestToast())
        val saved = trip(tripId).getAsJsonArray("itinerary")
        // All three days are saved, even the two that have no stops.
        assertEquals(3, saved.size())
        val stop = saved[0].asJsonObject.getAsJsonArray("division")[0].asJsonObject
        // The train transport is stored with transMode "4", and isTransport reads back as the
        // string "true".
        assertEquals(listOf("Take a train", "4", "true"), listOf("venue", "transMode", "isTransport").map { stop.get(it).asString })
        assertTrue(trip(tripId).get("itineraryAdded").asBoolean)
        // The trip detail screen is opened with the check extra "tripDetail" and must show the
        // saved note.
        val detail = open(Intent(app, BaseActivity::class.java).putExtra("check", "tripDetail").putExtra("id", tripId))
        waitUntil { detail.shows("Train from Porto") }
        assertTrue(detail.supportFragmentManager.fragments.any { it is TripDetailFragment })
    }

    @Test
    fun aTripAcrossTheSpringClockChangeHasAllItsDays() {
        // 10:00 on 29 and 31 March 2031 in Lisbon, as step one sends them: the clocks go forward on the 30th.
        val (_, itinerary, _) = itinerary("dst@trip.test", "2031-03-29T10:00:00.000Z", "2031-03-31T09:00:00.000Z")
        itinerary.day(0).findViewById<View>(R.id.ivDayBreak).tap()
        itinerary.day(1).findViewById<View>(R.id.ivDayBreak).tap()
        assertEquals(3, itinerary.v<RecyclerView>(R.id.rvItinearary).adapter!!.itemCount)
    }

    @Test
    fun mapStopFromAPlaceWithTheGeocodersAddressTimeAndPhotoJoinsItsDay() {
        // Granted before the itinerary opens, so the photo step later in the test runs with the
        // permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (screen, itinerary, _) = itinerary("map@trip.test")
        itinerary.day(0).findViewById<View>(R.id.llPick).tap()
        val map = screen.top<MapFragment>()
        // mGoogleMap becomes non-null only once the map is ready, and only then are the map's
        // views used.
        waitUntil { map.mGoogleMap != null }
        assertTrue(!map.mGoogleMap!!.isMyLocationEnabled)
        // Confirming before any place has been picked is refused with error_invalid_pickup.
        map.tap(R.id.rlPickUp)
        assertEquals(screen.getString(R.string.error_invalid_pickup), ShadowToast.getTextOfLatestToast())
        map.tap(R.id.tvText)
        val pick = shadowOf(screen).nextStartedActivityForResult
        // The place result carries a name, an address and coordinates. The text asserted next is
        // neither the name nor the address but the street the geocoder gives for these
        // coordinates.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("place_name", "Castelo de Sao Jorge")
                .putExtra("place_address", "Castle hill").putExtra("place_latitude", 38.7139).putExtra("place_longitude", -9.1335))
        waitUntil { map.v<TextView>(R.id.tvText).text == "Rua de Santa Cruz do Castelo, Lisbon" }
        map.tap(R.id.rlPickUp)
        val venue = latestDialog()!!
        venue.findViewById<EditText>(R.id.etNote).setText("Castle walk")
        venue.findViewById<View>(R.id.tvTime).tap()
        pickTime(10, 0)
        // The first image cell is the add tile, so the photo count is checked against the tile
        // plus uploads.
        addPhoto(screen, venue.findViewById<RecyclerView>(R.id.rvImages).getChildAt(0), "castle.png")
        // Two items: the add tile and the one uploaded photo.
        assertEquals(2, venue.findViewById<RecyclerView>(R.id.rvImages).adapter!!.itemCount)
        venue.findViewById<View>(R.id.ivTick).tap()
        // The tick closes the map and adds the venue as the first stop of the day the pick was
        // started from.
        waitUntil { screen.supportFragmentManager.findFragmentById(R.id.frameLayout) !is MapFragment && itinerary.day(0).stops().childCount == 1 }
        assertEquals(listOf("Rua de Santa Cruz do Castelo, Lisbon", "10:00", "Castle walk"), listOf(R.id.tvName, R.id.tvTime, R.id.tvDescription)
                .map { itinerary.day(0).stops().getChildAt(0).findViewById<TextView>(it).text.toString() })
        // Tapping the stop's image starts the viewer activity, with check "imageViewer" and data
        // holding the uploaded file's backend URL.
        itinerary.day(0).stops().getChildAt(0).findViewById<View>(R.id.ivImage).tap()
        val viewer = shadowOf(screen).nextStartedActivity
        assertEquals("imageViewer", viewer.getStringExtra("check"))
        assertTrue(viewer.getStringExtra("data")!!.contains(backend.url + "uploads/"))
    }

    /** The Foursquare search's tabs, each with its own explore call. */
    private val tabs = listOf(AttractionFragment::class.java, FoodFragment::class.java, CoffeeFragment::class.java, ShoppingFragment::class.java)

    /**
     * single throws if no child fragment, or more than one, matches the tab class. isInstance also
     * accepts subclasses.
     */
    private fun FoursquareFragment.list(tab: Class<*>): RecyclerView =
            childFragmentManager.fragments.single { tab.isInstance(it) }.view!!.findViewById(R.id.rvData)

    @Test
    fun foursquareTabsListTheirSectionNearTheTripAndATappedVenueBecomesAStop() {
        val (screen, itinerary, tripId) = itinerary("venues@trip.test")
        // A second day is added so the search can be opened from day index 1.
        itinerary.day(0).findViewById<View>(R.id.ivDayBreak).tap()
        itinerary.day(1).findViewById<View>(R.id.ivSearch).tap()
        val search = screen.top<FoursquareFragment>()
        // The search is centred on the trip's own latitude and longitude strings, joined with a
        // comma.
        assertEquals("38.7223,-9.1393", search.arguments!!.getString("latLng"))
        waitUntil { tabs.all { search.list(it).adapter!!.itemCount > 0 } }
        // Attractions list two venues and the other three tabs list one each. All four calls must
        // have answered before the wait above ends.
        assertEquals(listOf(2, 1, 1, 1), tabs.map { search.list(it).adapter!!.itemCount })
        val sights = search.list(AttractionFragment::class.java)
        assertEquals("Castelo de Sao Jorge", sights.getChildAt(0).findViewById<TextView>(R.id.tvPlaceName).text.toString())
        assertEquals("Torre de Belem", sights.getChildAt(1).findViewById<TextView>(R.id.tvPlaceName).text.toString())
        // Tapping a Food venue closes the search and adds it as a stop.
        search.list(FoodFragment::class.java).getChildAt(0).tap()
        waitUntil { screen.supportFragmentManager.findFragmentById(R.id.frameLayout) !is FoursquareFragment }
        // The venue lands on the second day, where the search was opened, and the first day stays
        // empty.
        assertEquals(0, itinerary.day(0).stops().adapter!!.itemCount)
        assertEquals(listOf("Time Out Market", "Try the custard tarts"), listOf(R.id.tvName, R.id.tvDescription)
                .map { itinerary.day(1).stops().getChildAt(0).findViewById<TextView>(it).text.toString() })
        itinerary.tap(R.id.tvAdd)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.msg_itinearry) }
        // Saved days keep their order, so the stop is found in itinerary index 1.
        assertEquals("Time Out Market", trip(tripId).getAsJsonArray("itinerary")[1].asJsonObject.getAsJsonArray("division")[0].asJsonObject.get("venue").asString)
    }

    @Test
    fun editAndDeleteStops() {
        val (screen, itinerary, tripId) = itinerary("stops@trip.test")
        itinerary.day(0).findViewById<View>(R.id.ivSearch).tap()
        val search = screen.top<FoursquareFragment>()
        waitUntil { tabs.all { search.list(it).adapter!!.itemCount > 0 } }
        // The first attraction, Castelo de Sao Jorge, becomes day 0's first stop.
        search.list(AttractionFragment::class.java).getChildAt(0).tap()
        waitUntil { itinerary.day(0).stops().childCount == 1 }
        itinerary.day(0).findViewById<View>(R.id.llTrans).tap()
        val transport = latestDialog()!!
        transport.findViewById<EditText>(R.id.etNote).setText("Tram 28")
        transport.findViewById<View>(R.id.tvTime).tap()
        pickTime(9, 0)
        transport.findViewById<View>(R.id.tvSave).tap()
        val stops = itinerary.day(0).stops()
        // The transport is appended after the venue, giving two stops with the transport at index
        // 1.
        assertEquals(2, stops.adapter!!.itemCount)
        stops.getChildAt(0).findViewById<View>(R.id.ivEdit).tap()
        // The venue edit opens as a dialog fragment found by the tag "sbbn", not as a plain
        // dialog.
        val edit = screen.supportFragmentManager.findFragmentByTag("sbbn") as EditActivityDialogFragment
        edit.v<View>(R.id.tvTime).tap()
        pickTime(18, 30)
        edit.v<EditText>(R.id.etNote).setText("Sunset at the castle")
        edit.v<View>(R.id.ivTick).tap()
        // The edit changes only the time and note; the venue name stays.
        assertEquals(listOf("Castelo de Sao Jorge", "18:30", "Sunset at the castle"), listOf(R.id.tvName, R.id.tvTime, R.id.tvDescription)
                .map { itinerary.day(0).stops().getChildAt(0).findViewById<TextView>(it).text.toString() })
        itinerary.day(0).stops().getChildAt(1).findViewById<View>(R.id.ivEdit).tap()
        latestDialog()!!.findViewById<View>(R.id.ivBus).tap()
        latestDialog()!!.findViewById<View>(R.id.tvSave).tap()
        // Switching the transport to the bus option relabels the stop "Take a bus".
        assertEquals("Take a bus", itinerary.day(0).stops().getChildAt(1).findViewById<TextView>(R.id.tvName).text.toString())
        itinerary.day(0).stops().getChildAt(1).findViewById<View>(R.id.ivCross).tap()
        // The cross only removes the stop once the dialog is answered, after which one stop is
        // left.
        tapDialogButton()
        assertEquals(1, itinerary.day(0).stops().adapter!!.itemCount)
        itinerary.tap(R.id.tvAdd)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.msg_itinearry) }
        val saved = trip(tripId).getAsJsonArray("itinerary")[0].asJsonObject.getAsJsonArray("division")
        assertEquals(1, saved.size())
        // Only the edited venue is saved, with its new time and note.
        assertEquals(listOf("Castelo de Sao Jorge", "18:30", "Sunset at the castle"), listOf("venue", "time", "description").map { saved[0].asJsonObject.get(it).asString })
    }

    @Test
    fun ownPackagesAddAndEditKeepTheirImagesAndAreSaved() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (token, _) = Stub.signedIn("own@trip.test")
        val tripId = newTrip(token)
        val (screen, list) = checklist(tripId)
        list.tap(R.id.rlPackages)
        // The package dialog offers own or hotel packages, and rbOwn with tvSubmit opens the
        // package list.
        latestDialog()!!.findViewById<RadioButton>(R.id.rbOwn).isChecked = true
        latestDialog()!!.findViewById<View>(R.id.tvSubmit).tap()
        val packages = screen.top<PackageListFragment>()
        // Saving an empty package list is refused with error_add_package.
        packages.tap(R.id.tvSave)
        assertTrue(screen.shows(screen.getString(R.string.error_add_package)))
        packages.tap(R.id.tvAdd)
        val add = screen.top<AddOwnPackageFragment>()
        add.type(R.id.etPackageName, "Double room")
        add.type(R.id.etDescription, "Breakfast included")
        // 45,000,000,000 is above Int's maximum of 2,147,483,647. The test expects this price to
        // be refused with error_empty_price.
        add.type(R.id.etPrice, "45000000000")
        add.tap(R.id.tvSave)
        assertTrue(screen.shows(screen.getString(R.string.error_empty_price)))
        add.type(R.id.etPrice, "450")
        add.tap(R.id.tvSave)
        // A package with a valid price but no photo is refused with error_image.
        assertTrue(screen.shows(screen.getString(R.string.error_image)))
        addPhoto(screen, add.v<RecyclerView>(R.id.rvImages).getChildAt(0), "room1.png")
        // The add tile stays at position 0 after each upload, so the same cell is tapped again for
        // the second photo.
        addPhoto(screen, add.v<RecyclerView>(R.id.rvImages).getChildAt(0), "room2.png")
        add.tap(R.id.tvSave)
        val rows = packages.v<RecyclerView>(R.id.rvPackages)
        waitUntil { rows.childCount == 1 }
        // The list shows the price with a "$ " prefix.
        assertTrue(screen.shows("$ 450"))
        rows.getChildAt(0).findViewById<View>(R.id.tvEdit).tap()
        val edit = screen.top<AddOwnPackageFragment>()
        val images = edit.v<RecyclerView>(R.id.rvImages).adapter!!
        // Three items: the add tile and both photos, which are kept when the package is opened for
        // editing.
        assertEquals(3, images.itemCount)
        edit.type(R.id.etPrice, "500")
        edit.tap(R.id.tvSave)
        waitUntil { screen.shows("$ 500") }
        // Saving the edit replaces the row instead of adding a second one.
        assertEquals(1, rows.adapter!!.itemCount)
        rows.getChildAt(0).findViewById<View>(R.id.ivImage).tap()
        val viewer = shadowOf(screen).nextStartedActivity
        // The viewer gets the tapped position as a string and only the two photos, without the add
        // tile.
        assertEquals("0", viewer.getStringExtra("position"))
        assertEquals(2, com.google.gson.JsonParser().parse(viewer.getStringExtra("data")).asJsonArray.size())
        packages.tap(R.id.tvSave)
        waitUntil { screen.supportFragmentManager.findFragmentById(R.id.frameLayout) is CheckListFragment }
        // Own packages are saved under accomodationPackage, exactly one here, with the edited
        // price.
        val saved = trip(tripId).getAsJsonArray("accomodationPackage").single().asJsonObject
        assertEquals(listOf("Double room", "500"), listOf(saved.get("name").asString, saved.get("price").asString))
        val photos = saved.getAsJsonArray("image").map { it.asJsonObject }
        assertEquals(2, photos.size)
        // Each saved photo has an original under the backend's uploads path and a non-empty
        // thumbnail.
        assertTrue(photos.all { it.get("original").asString.startsWith(backend.url + "uploads/") && it.get("thumbnail").asString.isNotEmpty() })
        assertTrue(trip(tripId).get("packageAdded").asBoolean)
    }

    /** A new trip's hotel picker, opened from its checklist's package choice. */
    private fun hotels(email: String): Triple<AppCompatActivity, PickHotelsFragment, String> {
        val (token, _) = Stub.signedIn(email)
        val tripId = newTrip(token)
        val (screen, list) = checklist(tripId)
        list.tap(R.id.rlPackages)
        // Same chooser as for own packages, but rbHotel opens the hotel picker.
        latestDialog()!!.findViewById<RadioButton>(R.id.rbHotel).isChecked = true
        latestDialog()!!.findViewById<View>(R.id.tvSubmit).tap()
        return Triple(screen, screen.top(), tripId)
    }

    private fun PickHotelsFragment.names(): List<String> =
            (0 until v<RecyclerView>(R.id.rvHotels).childCount).map { v<RecyclerView>(R.id.rvHotels).getChildAt(it).findViewById<TextView>(R.id.tvHotelName).text.toString() }

    /** Opens the listed hotel, takes rooms of its first room type and brings it back to the picked list. */
    private fun pickRooms(screen: AppCompatActivity, hotels: PickHotelsFragment, row: Int, rooms: Int) {
        hotels.v<RecyclerView>(R.id.rvHotels).getChildAt(row).tap()
        val detail = screen.top<HotelDetailFragment>()
        waitUntil { detail.v<RecyclerView>(R.id.rvRooms).childCount > 0 }
        detail.tap(R.id.tvPublishTrip)
        // Publishing before any room is chosen is refused with error_rooms, so the room list must
        // load first.
        assertTrue(screen.shows(screen.getString(R.string.error_rooms)))
        // Each tap on ivRoomPlus adds one room of the first room type.
        repeat(rooms) { detail.v<RecyclerView>(R.id.rvRooms).getChildAt(0).findViewById<View>(R.id.ivRoomPlus).tap() }
        detail.tap(R.id.tvPublishTrip)
    }

    @Test
    fun hotelPackagesFilteredPickedWithRoomsAndPaidLater() {
        val (screen, hotels, tripId) = hotels("hotels@trip.test")
        // The unfiltered list shows two hotels.
        waitUntil { hotels.v<RecyclerView>(R.id.rvHotels).childCount == 2 }
        assertEquals(listOf("Casa do Rio", "Alfama Hostel"), hotels.names())
        hotels.tap(R.id.ivFilter)
        val filter = screen.supportFragmentManager.findFragmentByTag("hotelFilter")!!
        filter.view!!.findViewById<View>(R.id.tvDestination).tap()
        val pick = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("place_name", "Aliados")
                .putExtra("place_latitude", 41.1579).putExtra("place_longitude", -8.6291))
        // The filter shows the geocoder's city for the picked coordinates, Porto, rather than the
        // place_name extra.
        assertEquals("Porto", filter.view!!.findViewById<TextView>(R.id.tvDestination).text.toString())
        filter.view!!.findViewById<View>(R.id.ivTick).tap()
        // Applying the filter leaves only the hotel in that destination.
        waitUntil { hotels.names() == listOf("Hotel Ribeira") }
        pickRooms(screen, hotels, 0, 2)
        waitUntil { hotels.v<RecyclerView>(R.id.rvPicked).childCount == 1 && screen.supportFragmentManager.findFragmentById(R.id.frameLayout) !is HotelDetailFragment }
        hotels.tap(R.id.tvNext)
        val pay = screen.top<SelectPayTypeFragment>()
        // The payment screen's total for the two picked rooms is 160.
        assertTrue(screen.shows(screen.getString(R.string.text_total_amount) + "160"))
        pay.v<RadioButton>(R.id.rbLater).isChecked = true
        pay.tap(R.id.tvPay)
        waitUntil { screen.isFinishing }
        val pack = trip(tripId).getAsJsonArray("packages").single().asJsonObject
        assertEquals("Hotel Ribeira", pack.getAsJsonObject("hotelId").get("name").asString)
        assertEquals(2, pack.getAsJsonArray("rooms")[0].asJsonObject.get("totalRooms").asInt)
        // Paying later finishes the activity and stores packagePaymentType 0 with the hotel and
        // room count.
        assertEquals(0, trip(tripId).get("packagePaymentType").asInt)
        // A second account queries the same hotel and dates and sees availableCount 1 after this
        // trip took two rooms.
        val left = Stub.call("GET", "user/hotelDetails?hotelId=${pack.getAsJsonObject("hotelId").get("_id").asString}&startDate=${pack.get("startDate").asString}&endDate=${pack.get("endDate").asString}",
                Stub.signUp("other@trip.test").first).getJSONObject("data").getJSONArray("accomodation").getJSONObject(0)
        assertEquals(1, left.getInt("availableCount"))
    }

    @Test
    fun hotelFoundByNameThenDepositGoesOnToTheCardsWithThePackageAndIsChargedOnlyToAPaidCard() {
        val (screen, hotels, tripId) = hotels("deposit@trip.test")
        // The card is added straight through the backend with the token the app stored in
        // PrefsManager, so the card list shows it.
        val cardId = Stub.call("PUT", "user/addCard", PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), form = mapOf("stripeToken" to "tok_visa"))
                .getJSONArray("data").getJSONObject(0).getString("_id")
        waitUntil { hotels.v<RecyclerView>(R.id.rvHotels).childCount == 2 }
        hotels.tap(R.id.tvNext)
        // Going on with no hotel picked is refused with error_add_package.
        assertTrue(screen.shows(screen.getString(R.string.error_add_package)))
        hotels.tap(R.id.ivFilter)
        screen.supportFragmentManager.findFragmentByTag("hotelFilter")!!.view!!.findViewById<View>(R.id.tvSearch).tap()
        // Robolectric only records started activities, so the search activity is built from the
        // recorded intent itself.
        val search = Robolectric.buildActivity(SearchHotelActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        search.findViewById<EditText>(R.id.etSearch).setText("casa")
        // The search runs on the IME search action, not on each typed letter.
        search.findViewById<EditText>(R.id.etSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { search.findViewById<RecyclerView>(R.id.rvHotels).childCount == 1 }
        search.findViewById<RecyclerView>(R.id.rvHotels).getChildAt(0).tap()
        // Choosing a result finishes the search activity and shows only that hotel in the picker.
        waitUntil { search.isFinishing && hotels.names() == listOf("Casa do Rio") }
        pickRooms(screen, hotels, 0, 1)
        waitUntil { hotels.v<RecyclerView>(R.id.rvPicked).childCount == 1 }
        hotels.tap(R.id.tvNext)
        val pay = screen.top<SelectPayTypeFragment>()
        // Full payment is preselected, and the down payment option is enabled for this hotel.
        assertTrue(pay.v<RadioButton>(R.id.rbFull).isChecked)
        assertTrue(pay.v<RadioButton>(R.id.rbDown).isEnabled)
        pay.v<RadioButton>(R.id.rbDown).isChecked = true
        // The down payment total is 12, which is 10 percent of the 120 full price.
        assertTrue(screen.shows(screen.getString(R.string.text_total_amount) + "12"))
        assertEquals(View.VISIBLE, pay.v<View>(R.id.rlNumber).visibility)
        pay.tap(R.id.tvPay)
        val cards = screen.top<CardListingFragment>()
        val data = com.google.gson.JsonParser().parse(cards.arguments!!.getString("packageData")).asJsonObject
        // packageData holds paymentType 1, amount 12 as downPayPerc 10 of totalAmount 120, and
        // installmentsNo 2.
        assertEquals(listOf(tripId, "1", "12", "120", "10", "2"), listOf("tripId", "paymentType", "amount", "totalAmount", "downPayPerc", "installmentsNo").map { data.get(it).asString })
        // packageData carries only the hotel's id, so hotelName resolves it to a name.
        assertEquals("Casa do Rio", hotelName(data))
        waitUntil { cards.v<RecyclerView>(R.id.rvCardList).adapter?.itemCount == 1 }
        cards.tap(R.id.tvPay)
        // The card is not yet in billing.paidCards, so the charge is declined and no package is
        // saved.
        waitUntil { screen.shows("Your card was declined") }
        assertTrue(!trip(tripId).has("packages") || trip(tripId).getAsJsonArray("packages").size() == 0)
        // With the card now in paidCards, the retry succeeds and finishes the activity.
        backend.billing.paidCards += cardId
        cards.tap(R.id.tvPay)
        waitUntil { screen.isFinishing }
        assertEquals("Casa do Rio", trip(tripId).getAsJsonArray("packages")[0].asJsonObject.getAsJsonObject("hotelId").get("name").asString)
        // Exactly one charge is recorded against this card, for the 12 deposit, read under the
        // backend's monitor.
        assertEquals(12f, synchronized(backend) { backend.table("charges").values.single { it.get("cardId").asString == cardId }.get("amount").asFloat })
    }

    @Test
    fun aHotelWithoutPhotosIsPickedAndRemovingTheFirstPickedHotelRenumbersTheRest() {
        val (screen, hotels, _) = hotels("nophotos@trip.test")
        waitUntil { hotels.v<RecyclerView>(R.id.rvHotels).childCount == 2 }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The current network info is kept so it can be restored once the offline step is done.
        val online = connectivity.activeNetworkInfo
        // With no active network the hotel detail loads no rooms, so publishing is refused with
        // error_rooms.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        hotels.v<RecyclerView>(R.id.rvHotels).getChildAt(1).tap()
        screen.top<HotelDetailFragment>().tap(R.id.tvPublishTrip)
        assertTrue(screen.shows(screen.getString(R.string.error_rooms)))
        screen.top<HotelDetailFragment>().tap(R.id.tvCancel)
        shadowOf(connectivity).setActiveNetworkInfo(online)
        pickRooms(screen, hotels, 0, 1)
        waitUntil { hotels.v<RecyclerView>(R.id.rvPicked).childCount == 1 }
        hotels.tap(R.id.ivFilter)
        val filter = screen.supportFragmentManager.findFragmentByTag("hotelFilter")!!
        filter.view!!.findViewById<View>(R.id.tvDestination).tap()
        // The Faro coordinates filter the list down to one hotel, which is picked as a second
        // hotel.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra("place_name", "Se").putExtra("place_latitude", 37.0140).putExtra("place_longitude", -7.9350))
        filter.view!!.findViewById<View>(R.id.ivTick).tap()
        waitUntil { hotels.names() == listOf("Faro Guest House") }
        pickRooms(screen, hotels, 0, 1)
        val picked = hotels.v<RecyclerView>(R.id.rvPicked)
        waitUntil { picked.childCount == 2 }
        // The first picked hotel is removed, leaving the Faro one.
        picked.getChildAt(0).findViewById<View>(R.id.tvRemove).tap()
        // Runs main-looper work posted up to two seconds ahead, so delayed updates after the
        // removal have run before the list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(1, picked.childCount)
        // The remaining hotel moves up and is renumbered "Hotel 1".
        assertEquals(listOf("Faro Guest House", "Hotel 1"), listOf(R.id.tvName, R.id.tvHotelNumber).map { picked.getChildAt(0).findViewById<TextView>(it).text.toString() })
    }

    /**
     * Looks the hotel up by _id in an empty-keyword search made by a freshly signed-up account.
     * single fails unless exactly one hotel matches.
     */
    private fun hotelName(data: JsonObject): String {
        val id = data.getAsJsonArray("packages")[0].asJsonObject.get("hotelId").asString
        return Stub.call("GET", "user/searchHotels?keyword=", Stub.signUp("names@trip.test").first).getJSONArray("data")
                .let { hotels -> (0 until hotels.length()).map { hotels.getJSONObject(it) }.single { it.getString("_id") == id }.getString("name") }
    }
}
