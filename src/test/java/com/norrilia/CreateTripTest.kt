/*
 * Walks a trip through its creation and editing screens against the stub backend: step one's
 * fields and checks, step two's media rules and uploads, the checklist and the screens its rows
 * open, price, packages, publishing, leaders, FAQs and editing a published trip. Every screen is a
 * fragment inside BaseActivity, picked by the "check" extra. The helpers answer the pickers the
 * app starts: place results, date dialogs, gallery and camera intents, and media metadata through
 * Robolectric shadows. Trips for the later tests are made directly through Stub.createTrip, so
 * each test starts at its own screen. Assertions read the screen and deep copies of the backend's
 * stored trips.
 */
package com.norrilia

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.IntentFilter
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.norrilia.base.BaseActivity
import com.norrilia.network.RetrofitClient
import com.norrilia.ui.home.HomeActivity
import com.norrilia.ui.home.createtrip.checklist.CheckListFragment
import com.norrilia.ui.home.createtrip.faq.AddFAQActivity
import com.norrilia.ui.home.createtrip.faq.FAQListFragment
import com.norrilia.ui.home.createtrip.leader.AddLeaderActivity
import com.norrilia.ui.home.createtrip.leader.LeaderListFragment
import com.norrilia.ui.home.createtrip.setuppayment.SetUpPaymentFragment
import com.norrilia.ui.home.createtrip.stepone.CreateTripStepOneFragment
import com.norrilia.ui.home.createtrip.steptwo.CreateTripStepTwoFragment
import com.norrilia.ui.home.myprofile.mytrips.edittrip.EditTripStepOneFragment
import kotlinx.android.synthetic.main.activity_home.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CreateTripTest : AppTest() {
    private val backend = Stub.backend

    /**
     * Builds BaseActivity through its full lifecycle from the intent; the "check" extra decides
     * which fragment it shows.
     */
    private fun open(intent: Intent): AppCompatActivity = Robolectric.buildActivity(BaseActivity::class.java, intent).setup().get()

    /**
     * The most recently added fragment of type T; throws NoSuchElementException when none is
     * present.
     */
    private inline fun <reified T : Fragment> AppCompatActivity.top(): T = supportFragmentManager.fragments.filterIsInstance<T>().last()

    /**
     * Fails with a NullPointerException if the fragment has no view yet.
     */
    private fun <T : View> Fragment.v(id: Int): T = view!!.findViewById(id)

    private fun Fragment.type(id: Int, text: String) = v<EditText>(id).setText(text)

    private fun Fragment.tap(id: Int) = v<View>(id).tap()

    private fun Activity.shows(text: Int): Boolean {
        // Idles the main looper first so posted errors and toasts are shown before the activity's
        // texts() are searched.
        shadowOf(Looper.getMainLooper()).idle()
        return getString(text) in texts()
    }

    /** The trips that the backend holds for the given user. */
    private fun tripsOf(userId: String): List<JsonObject> = synchronized(backend) { backend.table("trips").values.filter { it.get("createdBy").asString == userId } }

    /** Answers the place picker that the screen opened. */
    private fun Activity.pickPlace(name: String, lat: Double, lng: Double) {
        // Takes the last activity started for a result and answers it with the place extras the
        // screen reads.
        val pick = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("place_name", name)
                .putExtra("place_address", "$name, Portugal").putExtra("place_latitude", lat).putExtra("place_longitude", lng))
    }

    /** Sets the open date picker to that many days from today and confirms it. */
    private fun pickDate(daysAhead: Int) {
        // Calendar.add rolls over months and years, for example 40 days from 25 December lands in
        // early February; MONTH is zero-based, as updateDate expects.
        val day = Calendar.getInstance().apply { add(Calendar.DATE, daysAhead) }
        val dialog = latestDialog() as DatePickerDialog
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).tap()
    }

    /** Signs a user in and opens a new trip's step one from HomeActivity's create tab. */
    private fun createTab(email: String): Pair<AppCompatActivity, String> {
        // Only the user id is kept; the token is not needed because the screens are driven as this
        // user.
        val (_, id) = Stub.signedIn(email)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tvCreate.tap()
        // The create tab's next started activity is opened, so the screen is reached as a tap
        // would reach it.
        return open(shadowOf(home).nextStartedActivity) to id
    }

    /** Fills step one (a trip to Lisbon in 40 to 42 days, category Beach, two travellers). */
    private fun fillStepOne(screen: AppCompatActivity, one: CreateTripStepOneFragment) {
        // Waits until more than one category row is laid out; row 1 is the category stored as
        // "Beach".
        waitUntil { one.v<RecyclerView>(R.id.rvCategory).childCount > 1 }
        one.type(R.id.etName, "Lisbon weekend")
        one.tap(R.id.tvDestination)
        screen.pickPlace("Lisbon", 38.7223, -9.1393)
        one.tap(R.id.tvFromDate)
        pickDate(40)
        one.tap(R.id.tvToDate)
        pickDate(42)
        one.tap(R.id.tvPublishDate)
        pickDate(1)
        one.v<RecyclerView>(R.id.rvCategory).getChildAt(1).tap()
        // Two taps on plus give a group size of 2.
        one.tap(R.id.rlPlus)
        one.tap(R.id.rlPlus)
    }

    /** A PNG of that width in the app's cache. */
    private fun image(name: String, width: Int): File = File(RuntimeEnvironment.getApplication().cacheDir, name).apply {
        // A width × width PNG; 500 is refused with error_image_width, while 800, 1000 and 1200 are
        // accepted.
        outputStream().use { Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Step two's add tile, then the photo option, then the gallery, answered with the file. */
    private fun addPhoto(screen: AppCompatActivity, two: CreateTripStepTwoFragment, file: File) {
        // Child 0 of the media list is the add tile; dialog item 1 is the gallery option, answered
        // with ACTION_PICK.
        two.v<RecyclerView>(R.id.rvImages).getChildAt(0).tap()
        (latestDialog() as BottomSheetDialog).findViewById<View>(R.id.tvImage)!!.tap()
        (latestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** What the device's media retriever reads from the video: its size, length and middle frame. */
    private fun videoOnDevice(video: File, durationMs: Long) {
        // Metadata is keyed by file path, as the retriever reads it on a device.
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320")
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240")
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
        // Frame times are in microseconds, so durationMs × 500 is the midpoint; 15000 ms gives
        // 7,500,000 µs.
        ShadowMediaMetadataRetriever.addFrame(video.path, durationMs * 500, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888))
    }

    /**
     * Storage as on a device, the public Pictures folder inside external storage, and the
     * FileProvider's roots read anew for it, as in a freshly started app.
     */
    private fun deviceStorage() {
        // A storage folder under the app's data directory serves as both external storage and the
        // public directory.
        val storage = File(RuntimeEnvironment.getApplication().filesDir.parentFile, "storage").apply { mkdirs() }.toPath()
        ShadowEnvironment.setExternalStorageDirectory(storage)
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** The file behind a com.norrilia.provider Uri, where the camera app writes (roots as in provider_paths.xml). */
    private fun providerFile(uri: Uri): File {
        val app = RuntimeEnvironment.getApplication()
        // The Uri path's first segment names the root; for example /external_cache/p.jpg maps to
        // externalCacheDir/p.jpg, and any other root maps to external storage.
        val (root, path) = uri.path!!.removePrefix("/").split("/", limit = 2)
        val dir = when (root) {
            "external_cache" -> app.externalCacheDir
            "cache" -> app.cacheDir
            else -> Environment.getExternalStorageDirectory()
        }
        return File(dir, path)
    }

    @Test
    fun stepTwoRulesCameraPhotoTooLongVideoAndFiveItemLimit() {
        val app = RuntimeEnvironment.getApplication()
        // Write permission is granted up front so the camera and video options run without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        deviceStorage()
        val (screen, userId) = createTab("rules@trip.test")
        val one = screen.top<CreateTripStepOneFragment>()
        fillStepOne(screen, one)
        one.tap(R.id.tvNext)
        val two = screen.top<CreateTripStepTwoFragment>()
        two.tap(R.id.tvNext)
        // Step two's checks fire in order: description, then images.
        assertTrue(screen.shows(R.string.error_empty_desc))
        two.type(R.id.etDescription, "Three days by the river")
        two.tap(R.id.tvNext)
        assertTrue(screen.shows(R.string.error_image_list))
        addPhoto(screen, two, image("small.png", 500))
        // A 500-pixel photo is refused and not added.
        assertTrue(screen.shows(R.string.error_image_width))
        two.v<RecyclerView>(R.id.rvImages).getChildAt(0).tap()
        (latestDialog() as BottomSheetDialog).findViewById<View>(R.id.tvImage)!!.tap()
        (latestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val camera = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val photo = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.norrilia.provider", photo.authority)
        // The "camera" writes a 1000-pixel photo to the provider file before the result returns,
        // as the camera app would.
        image("shot.png", 1000).copyTo(providerFile(photo))
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null)
        // Two items are the add tile plus the photo.
        waitUntil { two.v<RecyclerView>(R.id.rvImages).adapter!!.itemCount == 2 }
        two.v<RecyclerView>(R.id.rvImages).getChildAt(0).tap()
        (latestDialog() as BottomSheetDialog).findViewById<View>(R.id.tvVideo)!!.tap()
        (latestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val record = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.intent.action)
        val clip = record.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.norrilia.provider", clip.authority)
        val recorded = providerFile(clip).apply { writeBytes(ByteArray(1000)) }
        videoOnDevice(recorded, 90000)
        // The same 90-second duration is also registered under the Uri's data source, so a lookup
        // by Uri gets the same value as one by path.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(recorded)), MediaMetadataRetriever.METADATA_KEY_DURATION, "90000")
        shadowOf(screen).receiveResult(record.intent, Activity.RESULT_OK, null)
        // A 90 000 ms recording is refused with error_video_duration.
        assertTrue(screen.shows(R.string.error_video_duration))
        two.tap(R.id.tvNext)
        // With the photo in place, the next missing field is the welcome message.
        assertTrue(screen.shows(R.string.error_empty_wel_msg))
        for (i in 2..5) {
            addPhoto(screen, two, image("more$i.png", 800))
            // Each loop adds one photo, so i + 1 counts the tile plus i photos; after i = 5 there
            // are 6 items.
            waitUntil { two.v<RecyclerView>(R.id.rvImages).adapter!!.itemCount == i + 1 }
        }
        two.v<RecyclerView>(R.id.rvImages).getChildAt(0).tap()
        // With five items, the add tile refuses more.
        assertTrue(screen.shows(R.string.add_five_items))
        // No check passed, so nothing was sent and the user has no trip.
        assertEquals(0, tripsOf(userId).size)
    }

    @Test
    fun newTripStepOneFromTheCreateTabAndItsFieldErrors() {
        val (screen, _) = createTab("stepone@trip.test")
        val one = screen.top<CreateTripStepOneFragment>()
        // Seven categories from the backend fill the list before any tap.
        waitUntil { one.v<RecyclerView>(R.id.rvCategory).adapter!!.itemCount == 7 }
        one.tap(R.id.tvNext)
        assertTrue(screen.shows(R.string.error_empty_name_trip))
        one.type(R.id.etName, "Lisbon weekend")
        one.tap(R.id.tvNext)
        assertTrue(screen.shows(R.string.error_empty_destination))
        one.tap(R.id.tvDestination)
        screen.pickPlace("Lisbon", 38.7223, -9.1393)
        assertEquals("Lisbon", one.v<TextView>(R.id.tvDestination).text.toString())
        one.tap(R.id.tvFromDate)
        pickDate(42)
        one.tap(R.id.tvToDate)
        // The end date lands before the start date, so error_trip_dates is expected.
        pickDate(40)
        one.tap(R.id.tvPublishDate)
        pickDate(1)
        one.tap(R.id.tvNext)
        assertTrue(screen.shows(R.string.error_trip_dates))
        one.tap(R.id.tvFromDate)
        pickDate(40)
        one.tap(R.id.tvToDate)
        pickDate(42)
        one.tap(R.id.tvNext)
        assertTrue(screen.shows(R.string.error_category))
        one.v<RecyclerView>(R.id.rvCategory).getChildAt(1).tap()
        one.tap(R.id.tvNext)
        assertTrue(screen.shows(R.string.error_group_size))
        one.tap(R.id.rlPlus)
        one.tap(R.id.rlPlus)
        one.v<Spinner>(R.id.spinner).setSelection(2)
        one.v<CheckBox>(R.id.cbAll).isChecked = true
        one.tap(R.id.tvNext)
        val two = screen.top<CreateTripStepTwoFragment>()
        // Step one saves nothing; it passes its fields to step two as JSON in the "tripData"
        // argument.
        val trip = com.google.gson.JsonParser().parse(two.arguments!!.getString("tripData")).asJsonObject
        assertEquals("Lisbon weekend", trip.get("title").asString)
        assertEquals("[\"Beach\"]", trip.get("category").toString())
        assertEquals("38.7223", trip.get("latitude").asString)
        assertEquals(2, trip.get("groupSize").asInt)
        assertEquals("2", trip.get("travellersInfo").asString)
        // Spinner position 2 together with cbAll gives travellersInfo "2" and isPrivate true.
        assertTrue(trip.get("isPrivate").asBoolean)
    }

    @Test
    fun stepTwoWithPhotoPlaceAndLargeVideoCreatesTheTripAndOpensItsChecklist() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (screen, userId) = createTab("steptwo@trip.test")
        val one = screen.top<CreateTripStepOneFragment>()
        fillStepOne(screen, one)
        one.tap(R.id.tvNext)
        val two = screen.top<CreateTripStepTwoFragment>()
        two.type(R.id.etDescription, "Three days by the river")
        two.type(R.id.etWelMsg, "Welcome aboard")
        two.tap(R.id.tvPlace)
        screen.pickPlace("Belem", 38.6970, -9.2060)
        two.tap(R.id.tvAddPlace)
        addPhoto(screen, two, image("river.png", 1200))
        // Waits until the photo is uploaded and its progress dialog is closed before the next
        // pick.
        waitUntil { backend.files.size >= 1 && latestDialog()?.isShowing != true }
        // 11 × 1024 × 1024 = 11,534,336 bytes.
        val video = File(RuntimeEnvironment.getApplication().cacheDir, "long.mp4").apply { writeBytes(ByteArray(11 * 1024 * 1024)) }
        videoOnDevice(video, 15000)
        two.v<RecyclerView>(R.id.rvImages).getChildAt(0).tap()
        (latestDialog() as BottomSheetDialog).findViewById<View>(R.id.tvVideo)!!.tap()
        (latestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        // Three items: the add tile, the photo and the video.
        waitUntil { two.v<RecyclerView>(R.id.rvImages).adapter!!.itemCount == 3 }
        two.tap(R.id.tvNext)
        // Creating the trip replaces step two with its checklist, showing the trip's title.
        waitUntil { screen.supportFragmentManager.fragments.any { it is CheckListFragment && it.view?.findViewById<TextView>(R.id.tvName)?.text == "Lisbon weekend" } }
        val trip = tripsOf(userId).single()
        assertEquals("Three days by the river", trip.get("description").asString)
        assertEquals("[\"Belem\"]", trip.get("placeIncluded").toString())
        val media = trip.getAsJsonArray("tripImages").map { it.asJsonObject }
        // The video, added later, is stored ahead of the photo.
        assertEquals(listOf("Video", "Image"), media.map { it.get("mediaType").asString })
        assertTrue(media[0].get("original").asString.endsWith(".mp4"))
        // The stored .mp4 has the full source size, so the large file was not cut.
        assertEquals(11 * 1024 * 1024, backend.files.values.single { it.fileName.endsWith(".mp4") }.bytes.size)
    }

    /** A date that many days from now, as the backend writes dates. */
    private fun date(daysAhead: Int): String = backend.date(java.util.Date(System.currentTimeMillis() + daysAhead * 86_400_000L))

    /** A trip made through the backend as step one and two make it; its id. */
    private fun newTrip(token: String, extra: String = ""): String = Stub.createTrip(token, """{"title":"Porto in spring",
        "destination":"Porto","latitude":"41.1579","longitude":"-8.6291","startDate":"${date(40)}","endDate":"${date(43)}",
        "publishDate":"${date(1)}","travellersInfo":"0","isPrivate":false,"groupSize":4,"category":["Culture"],
        "description":"Old town walks","welcomeMessage":"Hello","isFree":true,"placeIncluded":["Ribeira"],
        "tripImages":[{"original":"${backend.url}uploads/a.jpg","thumbnail":"${backend.url}uploads/a.jpg","mediaType":"Image"}]$extra}""")

    /**
     * A deep copy, so the snapshot does not change when the backend later edits the trip.
     */
    private fun trip(id: String): JsonObject = synchronized(backend) { backend.table("trips")[id]!!.deepCopy() }

    /** The checklist as My trips opens it, loaded. */
    private fun checklist(tripId: String): Pair<AppCompatActivity, CheckListFragment> {
        // Opens the checklist as My trips does and waits for the title to show that the trip has
        // loaded.
        val screen = open(Intent(RuntimeEnvironment.getApplication(), BaseActivity::class.java).putExtra("check", "checkList").putExtra("id", tripId))
        val list = screen.top<CheckListFragment>()
        waitUntil { list.v<TextView>(R.id.tvName).text.isNotEmpty() }
        return screen to list
    }

    private fun CheckListFragment.checked(id: Int) = v<CheckBox>(id).isChecked

    @Test
    fun checklistLoadsTheTripAndItsRowsOpenTheirScreens() {
        val (token, userId) = Stub.signedIn("checklist@trip.test")
        val tripId = newTrip(token)
        val (screen, list) = checklist(tripId)
        assertEquals("Porto in spring", list.v<TextView>(R.id.tvName).text.toString())
        // A trip made by newTrip has only its basics ticked.
        assertTrue(list.checked(R.id.cbBasic))
        assertEquals(listOf(false, false, false, false, false), listOf(R.id.cbDetail, R.id.cbPackage, R.id.cbIteneries, R.id.cbLeaders, R.id.cbFAQ).map { list.checked(it) })
        list.tap(R.id.rlBasic)
        val basics = open(shadowOf(screen).nextStartedActivity)
        val one = basics.top<CreateTripStepOneFragment>()
        assertEquals("Porto in spring", one.v<EditText>(R.id.etName).text.toString())
        assertEquals("Porto", one.v<TextView>(R.id.tvDestination).text.toString())
        waitUntil { one.v<RecyclerView>(R.id.rvCategory).adapter!!.itemCount == 7 }
        one.type(R.id.etName, "Porto and the Douro")
        // Saving basics from the checklist finishes that screen, and the checklist reloads the new
        // title.
        one.tap(R.id.tvSave)
        waitUntil { basics.isFinishing }
        waitUntil { list.v<TextView>(R.id.tvName).text == "Porto and the Douro" }
        // Still one trip: the save updated the trip rather than creating another.
        assertEquals(1, tripsOf(userId).size)
        assertEquals("Porto and the Douro", trip(tripId).get("title").asString)
        assertEquals("[\"Culture\"]", trip(tripId).get("category").toString())
        list.tap(R.id.rlPice)
        val price = shadowOf(screen).nextStartedActivity
        assertEquals("price", price.getStringExtra("check"))
        assertEquals(tripId, price.getStringExtra("id"))
        assertTrue(price.hasExtra("isEdit"))
        // Leaders, FAQ and itinerary open as fragments in frameLayout; each is popped back before
        // the next row, and the checklist reloads.
        for ((row, screenClass) in listOf(R.id.rlLeader to "LeaderListFragment", R.id.rlFAQ to "FAQListFragment", R.id.rlIteneries to "ItineraryFragment")) {
            list.tap(row)
            screen.supportFragmentManager.executePendingTransactions()
            assertEquals(screenClass, screen.supportFragmentManager.findFragmentById(R.id.frameLayout)!!.javaClass.simpleName)
            screen.supportFragmentManager.popBackStackImmediate()
            waitUntil { list.v<TextView>(R.id.tvName).text.isNotEmpty() }
        }
        list.tap(R.id.rlPackages)
        // Packages opens a dialog, not a screen.
        assertTrue(latestDialog()!!.isShowing)
        assertTrue(latestDialog()!!.findViewById<View>(R.id.rbNo) != null)
    }

    @Test
    fun freeTripWithNoPackagePublishesWithoutStripe() {
        val (token, _) = Stub.signedIn("free@trip.test")
        val tripId = newTrip(token, ""","price":0""")
        val (screen, list) = checklist(tripId)
        list.tap(R.id.tvPublishTrip)
        // Publishing without a package is refused with a message naming basics, price and package.
        assertTrue(screen.shows(R.string.to_publish_trip_you_need_to_add_basic_info_trip_price_and_package))
        list.tap(R.id.rlPackages)
        // Choosing "No" stores an empty package list.
        latestDialog()!!.findViewById<android.widget.RadioButton>(R.id.rbNo).isChecked = true
        latestDialog()!!.findViewById<View>(R.id.tvSubmit).tap()
        waitUntil { screen.isFinishing }
        assertEquals("Package added", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals("[]", trip(tripId).get("accomodationPackage").toString())
        val (again, reloaded) = checklist(tripId)
        assertTrue(reloaded.checked(R.id.cbPackage) && reloaded.checked(R.id.cbDetail) && reloaded.checked(R.id.cbBasic))
        // Once a package is set, its row is disabled.
        assertTrue(!reloaded.v<View>(R.id.rlPackages).isEnabled)
        reloaded.tap(R.id.tvPublishTrip)
        waitUntil { again.isFinishing }
        assertEquals("Trip published", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertTrue(trip(tripId).get("isPublish").asBoolean)
    }

    @Test
    fun paidTripAsksToConnectStripeOnPublishAndAPastPublishDateIsRefused() {
        val (token, _) = Stub.signedIn("paid@trip.test")
        // A publishDate two days in the past, with a price and an empty package.
        val late = newTrip(token, ""","price":900,"publishDate":"${date(-2)}","accomodationPackage":[]""")
        Stub.call("PUT", "user/addPackage", token, """{"tripId":"$late","accomodationPackage":[]}""")
        val (lateScreen, lateList) = checklist(late)
        lateList.tap(R.id.tvPublishTrip)
        assertTrue(lateScreen.shows(R.string.error_trip_start_date))
        // The refused publish leaves the trip unpublished.
        assertTrue(!trip(late).get("isPublish").asBoolean)
        val tripId = newTrip(token, ""","price":900""")
        Stub.call("PUT", "user/addPackage", token, """{"tripId":"$tripId","accomodationPackage":[]}""")
        val (screen, list) = checklist(tripId)
        list.tap(R.id.tvPublishTrip)
        waitUntil { latestDialog()?.isShowing == true && screen.getString(R.string.strip_message_again) in latestDialog()!!.window!!.decorView.texts() }
        // The paid trip is already published when the Stripe prompt shows.
        assertTrue(trip(tripId).get("isPublish").asBoolean)
        tapDialogButton()
        // The dialog's button opens the webview with key "stripUrl" and finishes the checklist
        // screen.
        val stripe = shadowOf(screen).nextStartedActivity
        assertEquals("webview", stripe.getStringExtra("check"))
        assertEquals("stripUrl", stripe.getStringExtra("key"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun priceWithDownPaymentThenFullPaymentIsSavedOnTheSameTrip() {
        val (token, userId) = Stub.signedIn("price@trip.test")
        val tripId = newTrip(token)
        val (screen, list) = checklist(tripId)
        list.tap(R.id.rlPice)
        val priceScreen = open(shadowOf(screen).nextStartedActivity)
        val price = priceScreen.top<SetUpPaymentFragment>()
        // The trip was made with isFree true, so free starts ticked.
        assertTrue(price.v<CheckBox>(R.id.cbTripFree).isChecked)
        price.tap(R.id.cbTripFree)
        price.tap(R.id.tvCreateTrip)
        assertTrue(priceScreen.shows(R.string.error_empty_price))
        price.type(R.id.etPrice, "1200")
        // Spinner position 0 is the down-payment mode, which also needs a percentage.
        price.v<Spinner>(R.id.spinner).setSelection(0)
        price.tap(R.id.tvCreateTrip)
        assertTrue(priceScreen.shows(R.string.error_empty_guest))
        price.type(R.id.tvGuest, "5")
        price.tap(R.id.tvCreateTrip)
        // 5 is refused with error_empty_per, while 20 is accepted below.
        assertTrue(priceScreen.shows(R.string.error_empty_per))
        price.type(R.id.tvGuest, "20")
        price.tap(R.id.tvCreateTrip)
        waitUntil { priceScreen.isFinishing }
        waitUntil { list.checked(R.id.cbDetail) }
        assertEquals(1, tripsOf(userId).size)
        val saved = trip(tripId)
        // The price comes back from the backend as 1200.0, so the field later shows "1200.0".
        assertEquals(listOf("1200.0", "Downpayment", "20", "false"), listOf("price", "paymentMode", "downPaymentPercent", "isFree").map { saved.get(it).asString })
        assertEquals("Porto in spring", saved.get("title").asString)
        list.tap(R.id.rlPice)
        val again = open(shadowOf(screen).nextStartedActivity)
        val full = again.top<SetUpPaymentFragment>()
        assertEquals("1200.0", full.v<EditText>(R.id.etPrice).text.toString())
        assertEquals("20", full.v<EditText>(R.id.tvGuest).text.toString())
        full.type(R.id.tvGuest, "")
        // Spinner position 1 is full payment, which saves with the percentage left empty.
        full.v<Spinner>(R.id.spinner).setSelection(1)
        full.tap(R.id.tvCreateTrip)
        waitUntil { again.isFinishing }
        assertEquals(1, tripsOf(userId).size)
        assertEquals("Full", trip(tripId).get("paymentMode").asString)
    }

    /** Taps the row's menu, then the sheet's Edit or Delete. */
    private fun RecyclerView.rowMenu(row: Int, item: Int) {
        // ivMenu opens a bottom sheet, and the given item in it is tapped.
        getChildAt(row).findViewById<View>(R.id.ivMenu).tap()
        (latestDialog() as BottomSheetDialog).findViewById<View>(item)!!.tap()
    }

    @Test
    fun leadersAddWithPhotoEditAndDelete() {
        val (token, _) = Stub.signedIn("leader@trip.test")
        val tripId = newTrip(token)
        val (screen, list) = checklist(tripId)
        list.tap(R.id.rlLeader)
        val leaders = screen.top<LeaderListFragment>()
        val rows = leaders.v<RecyclerView>(R.id.rvData)
        // The placeholder is visible while the list is empty.
        assertEquals(View.VISIBLE, leaders.v<View>(R.id.ivPlaceHolder).visibility)
        leaders.tap(R.id.tvAdd)
        val add = Robolectric.buildActivity(AddLeaderActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        add.findViewById<View>(R.id.tvSave).tap()
        assertTrue(add.shows(R.string.error_empty_name))
        // The upload count before the photo, so the wait below sees exactly one new file.
        val uploads = backend.files.size
        add.findViewById<View>(R.id.ivImage).tap()
        (latestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val pick = shadowOf(add).nextStartedActivityForResult
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image("leader.png", 900))))
        waitUntil { backend.files.size == uploads + 1 && latestDialog()?.isShowing != true }
        add.findViewById<EditText>(R.id.etName).setText("Ana Costa")
        add.findViewById<EditText>(R.id.etProfession).setText("Mountain guide")
        add.findViewById<EditText>(R.id.etDescription).setText("Ten years on the Douro trails")
        add.findViewById<View>(R.id.tvSave).tap()
        waitUntil { add.isFinishing && rows.childCount == 1 }
        assertTrue("Ana Costa" in screen.texts() && "Mountain guide" in screen.texts())
        assertEquals(View.GONE, leaders.v<View>(R.id.ivPlaceHolder).visibility)
        val leader = trip(tripId).getAsJsonArray("leaders").single().asJsonObject
        assertTrue(leader.getAsJsonObject("image").get("original").asString.startsWith(backend.url + "uploads/"))
        rows.rowMenu(0, R.id.tvEdit)
        val edit = Robolectric.buildActivity(AddLeaderActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        assertEquals("Mountain guide", edit.findViewById<EditText>(R.id.etProfession).text.toString())
        edit.findViewById<EditText>(R.id.etProfession).setText("River guide")
        edit.findViewById<View>(R.id.tvSave).tap()
        waitUntil { edit.isFinishing && "River guide" in screen.texts() }
        val edited = trip(tripId).getAsJsonArray("leaders").single().asJsonObject
        // Editing keeps the leader's _id and image and changes only the profession.
        assertEquals(listOf(leader.get("_id"), leader.get("image"), "River guide"), listOf(edited.get("_id"), edited.get("image"), edited.get("profession").asString))
        rows.rowMenu(0, R.id.tvDel)
        waitUntil { rows.adapter!!.itemCount == 0 }
        assertTrue(screen.shows(R.string.msg_deleted))
        assertEquals(0, trip(tripId).getAsJsonArray("leaders").size())
        // Deleting the last leader clears leadersAdded.
        assertTrue(!trip(tripId).get("leadersAdded").asBoolean)
    }

    @Test
    fun faqsAddEditAndDelete() {
        val (token, _) = Stub.signedIn("faq@trip.test")
        val tripId = newTrip(token)
        val (screen, list) = checklist(tripId)
        list.tap(R.id.rlFAQ)
        val faqs = screen.top<FAQListFragment>()
        val rows = faqs.v<RecyclerView>(R.id.rvData)
        faqs.tap(R.id.tvAdd)
        val add = Robolectric.buildActivity(AddFAQActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        add.findViewById<View>(R.id.tvSave).tap()
        assertTrue(add.shows(R.string.error_empty_question))
        add.findViewById<EditText>(R.id.etQuestion).setText("Is breakfast included?")
        add.findViewById<EditText>(R.id.etAnswer).setText("Yes, every day")
        add.findViewById<View>(R.id.tvSave).tap()
        waitUntil { add.isFinishing && rows.childCount == 1 }
        assertTrue("Is breakfast included?" in screen.texts())
        val faq = trip(tripId).getAsJsonArray("faq").single().asJsonObject
        rows.rowMenu(0, R.id.tvEdit)
        val edit = Robolectric.buildActivity(AddFAQActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        assertEquals("Yes, every day", edit.findViewById<EditText>(R.id.etAnswer).text.toString())
        edit.findViewById<EditText>(R.id.etAnswer).setText("Yes, at the hotel")
        edit.findViewById<View>(R.id.tvSave).tap()
        waitUntil { edit.isFinishing && "Yes, at the hotel" in screen.texts() }
        assertEquals(1, rows.adapter!!.itemCount)
        val edited = trip(tripId).getAsJsonArray("faq").single().asJsonObject
        // Editing keeps the FAQ's _id.
        assertEquals(faq.get("_id"), edited.get("_id"))
        assertEquals("Yes, at the hotel", edited.get("answer").asString)
        rows.rowMenu(0, R.id.tvDel)
        waitUntil { rows.adapter!!.itemCount == 0 }
        assertTrue(screen.shows(R.string.msg_deleted))
        assertEquals(0, trip(tripId).getAsJsonArray("faq").size())
    }

    /** The edit screen as My trips opens it: with the trip's details as the backend gives them. */
    private fun editTrip(tripId: String): AppCompatActivity = open(editIntent(tripId))

    private fun editIntent(tripId: String): Intent {
        // Loads the trip through the app's own API call, synchronously, and passes the detail on
        // as Gson JSON in "tripData".
        val detail = RetrofitClient.api.apiTripDetail(mapOf("tripId" to tripId)).execute().body()!!.data
        return Intent(RuntimeEnvironment.getApplication(), BaseActivity::class.java).putExtra("check", "editTrip")
                .putExtra("tripData", Gson().toJson(detail)).putExtra("id", tripId)
    }

    @Test
    fun editTripTurnedWhileItsCategoriesLoad() {
        val (token, _) = Stub.signedIn("turn@trip.test")
        val intent = editIntent(newTrip(token, ""","price":0"""))
        // The backend answers only once the turned screen has replaced the first one.
        val screen = synchronized(backend) { Robolectric.buildActivity(BaseActivity::class.java, intent).setup().recreate().get() }
        waitUntil { answered() && screen.top<EditTripStepOneFragment>().v<RecyclerView>(R.id.rvCategory).adapter?.itemCount == 7 }
    }

    @Test
    fun editPublishedTripBasicsThenGoOnToStepTwo() {
        val (token, _) = Stub.signedIn("edit@trip.test")
        val tripId = newTrip(token, ""","price":0""")
        Stub.call("PUT", "user/addPackage", token, """{"tripId":"$tripId","accomodationPackage":[]}""")
        Stub.call("PUT", "user/publishTrip", token, """{"tripId":"$tripId"}""")
        var refreshed = 0
        // Counts "refreshTrips" broadcasts; each save below should send exactly one.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { refreshed++ }
        }, IntentFilter("refreshTrips"))
        val screen = editTrip(tripId)
        val one = screen.top<EditTripStepOneFragment>()
        waitUntil { one.v<RecyclerView>(R.id.rvCategory).adapter?.itemCount == 7 }
        // The trip is published, so its start date cannot be changed.
        assertTrue(!one.v<View>(R.id.tvFromDate).isEnabled)
        one.type(R.id.etName, "Porto by night")
        // Plus raises the group size from 4 to 5.
        one.tap(R.id.rlPlus)
        one.tap(R.id.tvSave)
        waitUntil { refreshed == 1 && screen.isFinishing }
        assertEquals(listOf("Porto by night", "5", "true"), listOf("title", "groupSize", "isPublish").map { trip(tripId).get(it).asString })
        val again = editTrip(tripId)
        val first = again.top<EditTripStepOneFragment>()
        waitUntil { first.v<RecyclerView>(R.id.rvCategory).adapter?.itemCount == 7 }
        first.tap(R.id.tvNext)
        val two = again.top<CreateTripStepTwoFragment>()
        // When editing, step two has no Next button, only Save.
        assertEquals(View.GONE, two.v<View>(R.id.tvNext).visibility)
        assertEquals("Old town walks", two.v<EditText>(R.id.etDescription).text.toString())
        two.type(R.id.etDescription, "Old town walks and port cellars")
        two.tap(R.id.tvSave)
        waitUntil { refreshed == 2 && again.isFinishing }
        val saved = trip(tripId)
        assertEquals("Old town walks and port cellars", saved.get("description").asString)
        assertEquals("Porto by night", saved.get("title").asString)
        // Saving step two keeps the existing image and places.
        assertEquals(1, saved.getAsJsonArray("tripImages").size())
        assertEquals("[\"Ribeira\"]", saved.get("placeIncluded").toString())
    }
}
