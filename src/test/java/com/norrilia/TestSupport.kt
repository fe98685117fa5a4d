package com.norrilia

import android.app.Activity
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Implementation
import java.util.Locale
import android.location.Geocoder
import android.location.Address
import android.app.Dialog
import android.app.ProgressDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.norrilia.model.UserData
import com.norrilia.network.RetrofitClient
import android.support.v4.content.LocalBroadcastManager
import com.norrilia.socket.SocketManager
import com.norrilia.stub.Backend
import com.norrilia.utils.TakeOffApp
import org.greenrobot.eventbus.EventBus
import org.junit.Before
import com.norrilia.stub.Foursquare
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.Retrofit
import java.lang.reflect.Proxy

/** The backend stand-in that the app is pointed at, started once for the whole run. */
object Stub {
    /**
     * Setting the properties inside also() puts them in place as soon as the backend has started,
     * before any caller can read backend.
     */
    val backend: Backend by lazy { Backend().also { System.setProperty("norrilia.baseUrl", it.url); System.setProperty("norrilia.socketUrl", it.chat.url) } }

    /** The Foursquare venues stand-in that the app's explore call is pointed at. */
    val foursquare: Foursquare by lazy { Foursquare().also { System.setProperty("norrilia.foursquareUrl", it.url) } }

    init {
        backend
        foursquare
    }

    /** Signs a user up through the backend's own endpoint and returns its "bearer" token and id. */
    fun signUp(email: String, password: String = "secret1", name: String = "Test User"): Pair<String, String> {
        val data = call("POST", "user/registerViaEmail", form = mapOf("fullName" to name, "email" to email, "password" to password))
                .getJSONObject("data")
        // The "bearer " prefix makes the value fit the authorization header as call() sends it.
        return "bearer " + data.getString("accessToken") to data.getString("_id")
    }

    /**
     * Signs a new user up through the backend and stores the session in the app's prefs as a
     * login does (call it inside a test, after the app has started); returns its token and id.
     */
    fun signedIn(email: String, name: String = "Test User"): Pair<String, String> {
        val data = call("POST", "user/registerViaEmail", form = mapOf("fullName" to name, "email" to email, "password" to "secret1"))
                .getJSONObject("data")
        val prefs = PrefsManager.get()
        prefs.save(AppConstants.APP_TOKEN, "bearer " + data.getString("accessToken"))
        prefs.save(AppConstants.LOGIN_STATUS, 1)
        // UserData is read from the same registration answer that gave the token.
        prefs.save(AppConstants.USER_DATA, Gson().fromJson(data.toString(), UserData::class.java))
        return "bearer " + data.getString("accessToken") to data.getString("_id")
    }

    /** Calls the backend as the app does: a JSON body, form fields or neither; the answer's JSON. */
    fun call(method: String, path: String, token: String? = null, json: String? = null, form: Map<String, String>? = null): JSONObject {
        // A json body wins over form fields when both are given.
        val body = when {
            json != null -> RequestBody.create(MediaType.parse("application/json"), json)
            form != null -> FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
            // OkHttp refuses a body on GET and requires one on POST and PUT, hence null here and
            // an empty body otherwise.
            method == "GET" -> null
            else -> RequestBody.create(null, ByteArray(0))
        }
        // The path is joined as is, so it takes no leading slash.
        val request = Request.Builder().url(backend.url + path).method(method, body)
        token?.let { request.header("authorization", it) }
        // A client of its own, so these calls never count in answered(); the call blocks, and an
        // answer that is not JSON throws.
        return JSONObject(OkHttpClient().newCall(request.build()).execute().body()!!.string())
    }

    /** Creates a trip through the backend's own endpoint, as step one and two of the app do, and returns its id. */
    fun createTrip(token: String, json: String): String =
            call("POST", "user/addTrips", token, json).getJSONObject("data").getString("_id")

    /** Adds the trip's package as the package screens send it (by default none) and publishes it as the checklist does; its id. */
    fun publish(token: String, tripId: String, packages: String = "{}"): String {
        // tripId is put into the package object, replacing one it already holds; this answer is
        // not checked.
        call("PUT", "user/addPackage", token, JSONObject(packages).put("tripId", tripId).toString())
        val published = call("PUT", "user/publishTrip", token, JSONObject().put("tripId", tripId).toString())
        // Fails with the whole answer, so the backend's message shows in the test's failure.
        if (published.getInt("statusCode") != 200) fail(published.toString())
        return tripId
    }
}

/**
 * The tests' base: each test starts without the process-wide state that the app's singletons keep
 * from an earlier test (Robolectric gives each test a new application, not a new process).
 */
open class AppTest {
    @Before
    fun forgetEarlierTests() {
        // Clearing the static instance drops receivers registered in an earlier test; the next
        // getInstance makes a new one.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // Same for EventBus: the next getDefault builds a bus without the earlier test's
        // subscribers.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        SocketManager.disconnect()
        TakeOffApp.filterIsApplied = false
        TakeOffApp.filterIsAppliedHotel = false
    }
}

/** Runs the main looper until the condition holds, as the app's answers arrive from the backend. */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The time is checked only between rounds, so one slow condition can run past the timeout.
        if (System.currentTimeMillis() > end) fail("timed out waiting")
        shadowOf(Looper.getMainLooper()).idle()
        // Sleeping lets the client's threads deliver answers, which then post their callbacks to
        // the main looper.
        Thread.sleep(10)
    }
    // One more round runs the callbacks posted by the answer that made the condition true.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Whether every request that the app sent has had its answer; the answers' callbacks then wait for
 * the main looper, which waitUntil { answered() } runs last.
 */
fun answered(): Boolean {
    val handler = Proxy.getInvocationHandler(RetrofitClient.api)
    // Retrofit.create's handler is an inner class; its this$0 field is the Retrofit that made the
    // proxy.
    val retrofit = handler.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(handler) as Retrofit
    // Counts calls still queued or running on the app's client; an answered call leaves both
    // counts.
    return (retrofit.callFactory() as OkHttpClient).dispatcher().let { it.runningCallsCount() + it.queuedCallsCount() == 0 }
}

/** Every text on the screen, dialogs and snackbars included. */
fun Activity.texts(): List<String> = window.decorView.texts()

fun View.texts(): List<String> = when {
    // A gone or invisible view hides its whole subtree.
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

/** Whether one of the app's loading dialogs still covers the screen, its answer on its way. */
fun loading(): Boolean = ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing }

/** A tap, and what the tap posts to the main looper. */
fun View.tap() {
    performClick()
    // Runs the work that the click posted before the test checks the screen.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps a button of the dialog on top (android.R.id.button1 is OK / yes). */
fun tapDialogButton(id: Int = android.R.id.button1) = latestDialog()!!.findViewById<View>(id).tap()

/** The device's geocoding service: the address and city of the places that these tests pick. */
@Implements(Geocoder::class)
class KnownPlacesGeocoder {
    // A point matches a place within 0.01 degrees on both axes, e.g. 38.71, -9.13 gives the Lisbon
    // address with locality "Lisbon"; anywhere else the list is empty.
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Triple(38.7139, -9.1335, "Rua de Santa Cruz do Castelo, Lisbon"), Triple(41.1579, -8.6291, "Avenida dos Aliados, Porto"),
                    Triple(37.0140, -7.9350, "Largo da Se, Faro"))
                    .filter { Math.abs(it.first - latitude) < 0.01 && Math.abs(it.second - longitude) < 0.01 }.take(maxResults)
                    .map { (_, _, line) -> Address(Locale.US).apply { setAddressLine(0, line); locality = line.substringAfterLast(", ") } }
}
