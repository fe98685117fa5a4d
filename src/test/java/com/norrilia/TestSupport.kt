package com.norrilia

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norrilia.stub.Backend
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The backend stand-in that the app is pointed at, started once for the whole run. */
object Stub {
    val backend: Backend by lazy { Backend().also { System.setProperty("norrilia.baseUrl", it.url) } }

    init {
        backend
    }

    /** Signs a user up through the backend's own endpoint and returns its "bearer" token and id. */
    fun signUp(email: String, password: String = "secret1", name: String = "Test User"): Pair<String, String> {
        val body = FormBody.Builder().add("fullName", name).add("email", email).add("password", password).build()
        val response = OkHttpClient().newCall(Request.Builder().url(backend.url + "user/registerViaEmail").post(body).build()).execute()
        val data = JSONObject(response.body()!!.string()).getJSONObject("data")
        return "bearer " + data.getString("accessToken") to data.getString("_id")
    }
}

/** Runs the main looper until the condition holds, as the app's answers arrive from the backend. */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Every text on the screen, dialogs and snackbars included. */
fun Activity.texts(): List<String> = window.decorView.texts()

fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

/** A tap, and what the tap posts to the main looper. */
fun View.tap() {
    performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps a button of the dialog on top (android.R.id.button1 is OK / yes). */
fun tapDialogButton(id: Int = android.R.id.button1) = latestDialog()!!.findViewById<View>(id).tap()
