/*
 * Robolectric tests of LoginSignUpActivity's flows: email login and sign-up, photo upload, forgot
 * password, mobile one-time codes, Facebook, the terms page and an expired session. Login state is
 * read from PrefsManager, where LOGIN_STATUS equal to 1 means logged in and USER_DATA holds the
 * user. Backend state comes from Stub.backend, whose log records sent codes and mails. Tests drive
 * views by id with type and tap, wait for answers with waitUntil, and check the next started
 * activity through its shadow. Backend reads that may overlap the app's own request threads are
 * wrapped in synchronized(backend).
 */
package com.norrilia

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.hbb20.CountryCodePicker
import com.norrilia.base.BaseActivity
import com.norrilia.model.UserData
import com.norrilia.ui.home.HomeActivity
import com.norrilia.ui.loginsignup.LoginSignUpActivity
import com.norrilia.ui.loginsignup.loginregister.LoginFragment
import com.norrilia.ui.loginsignup.verifyotp.VerifyOtpFragment
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import kotlinx.android.synthetic.main.activity_home.*
import org.json.JSONObject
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {
    /**
     * The same in-process backend the app's requests go to.
     */
    private val backend = Stub.backend
    /**
     * Fetched on each use rather than kept from construction.
     */
    private val prefs get() = PrefsManager.get()

    /**
     * With a null intent Robolectric uses a default launch intent; setup() runs through resume.
     */
    private fun loginScreen(intent: Intent? = null): AppCompatActivity =
            Robolectric.buildActivity(LoginSignUpActivity::class.java, intent).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.tap(id: Int) = findViewById<View>(id).tap()

    /**
     * Logged in only when LOGIN_STATUS is 1; a missing value reads as 0.
     */
    private fun loggedIn() = prefs.getInt(AppConstants.LOGIN_STATUS, 0) == 1

    /**
     * Fails with the !! when no user has been saved.
     */
    private fun user() = prefs.getObject(AppConstants.USER_DATA, UserData::class.java)!!

    /**
     * The code is the text after the last space of the newest log entry starting with "OTP";
     * throws if no code was sent.
     */
    private fun lastOtp() = backend.log.last { it.startsWith("OTP") }.substringAfterLast(' ')

    @Test
    fun guestAskedToLogInFromProfileTabComesBackLoggedIn() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // A guest tapping the profile tab gets a login prompt; confirming it starts
        // LoginSignUpActivity.
        home.tvProfile.tap()
        tapDialogButton()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(LoginSignUpActivity::class.java.name, next.component!!.className)
        Stub.signUp("guest@trip.test")
        // The login screen is built from the intent home started, so it runs as if opened from
        // home.
        val login = loginScreen(next)
        // The first tvLogin tap opens the login form; the second tap, after the fields are filled,
        // submits it.
        login.tap(R.id.tvLogin)
        login.type(R.id.etEmail, "guest@trip.test")
        login.type(R.id.etPassword, "secret1")
        login.tap(R.id.tvLogin)
        // Opened from home, the screen finishes on success instead of starting HomeActivity.
        waitUntil { login.isFinishing }
        assertTrue(loggedIn())
        // The saved app token is the access token with a "bearer " prefix.
        assertEquals("bearer " + user().accessToken, prefs.getString(AppConstants.APP_TOKEN, ""))
    }

    @Test
    fun signUpWithEmailAndPhoto() {
        // Granting storage permission up front lets the image pick go ahead without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val login = loginScreen()
        login.tap(R.id.tvSignup)
        login.tap(R.id.rlImage)
        (latestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val pick = shadowOf(login).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val photo = File(login.cacheDir, "me.png")
        // A 900×900 PNG in the cache directory serves as the picked photo.
        photo.outputStream().use { Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(login).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Waits until the upload reaches the backend and no dialog is left showing.
        waitUntil { backend.files.isNotEmpty() && latestDialog()?.isShowing != true }
        login.type(R.id.etName, "Photo User")
        login.type(R.id.etEmail, "photo@trip.test")
        login.type(R.id.etPassword, "secret1")
        login.tap(R.id.tvFinish)
        waitUntil { loggedIn() }
        // The saved picture URL points into the backend's uploads.
        assertTrue(user().profilePicURL!!.original.startsWith(backend.url + "uploads/"))
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun signUpWithEmailWithoutPhotoAndItsFieldRules() {
        val login = loginScreen()
        login.tap(R.id.tvSignup)
        login.type(R.id.etName, "Plain User")
        login.type(R.id.etEmail, "plain@trip.test")
        login.type(R.id.etPassword, "abc")
        login.tap(R.id.tvFinish)
        // A 3-character password is refused with an error on its field; the 7-character one below
        // is accepted.
        assertEquals(login.getString(R.string.short_password), login.findViewById<EditText>(R.id.etPassword).error)
        login.type(R.id.etPassword, "secret1")
        login.tap(R.id.tvFinish)
        waitUntil { loggedIn() }
        assertEquals("Plain User", user().fullName)
        assertEquals(null, user().profilePicURL)
        // A new account is saved with STRIPE_STATUS false; the default true shows the value was
        // written.
        assertFalse(prefs.getBoolean(AppConstants.STRIPE_STATUS, true))
    }

    @Test
    fun logInWithEmailRulesAndWrongPassword() {
        Stub.signUp("login@trip.test")
        val login = loginScreen()
        login.tap(R.id.tvLogin)
        // The second tap submits empty fields, giving the email error.
        login.tap(R.id.tvLogin)
        assertEquals(login.getString(R.string.please_enter_your_email_addr), login.findViewById<EditText>(R.id.etEmail).error)
        login.type(R.id.etEmail, "login@trip.test")
        login.type(R.id.etPassword, "wrong12")
        login.tap(R.id.tvLogin)
        // The backend's error message is shown on the screen, and nothing is saved.
        waitUntil { "The password is incorrect" in login.texts() }
        assertFalse(loggedIn())
        login.type(R.id.etPassword, "secret1")
        login.tap(R.id.tvLogin)
        waitUntil { loggedIn() }
        assertFalse(prefs.getBoolean(AppConstants.STRIPE_STATUS, true))
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun forgotPassword() {
        Stub.signUp("forgot@trip.test")
        val login = loginScreen()
        login.tap(R.id.tvLogin)
        login.tap(R.id.tvForgot)
        // The forgot-password dialog is found by its fragment tag.
        val dialog = login.supportFragmentManager.findFragmentByTag("Forgot") as DialogFragment
        dialog.view!!.findViewById<EditText>(R.id.etEmail).setText("nobody@trip.test")
        dialog.view!!.findViewById<View>(R.id.tvReset).tap()
        // The error may appear either on the login screen or in the dialog's window, so both are
        // searched.
        waitUntil { "No account is registered with this e-mail" in login.texts() + dialog.dialog.window!!.decorView.texts() }
        dialog.view!!.findViewById<EditText>(R.id.etEmail).setText("forgot@trip.test")
        dialog.view!!.findViewById<View>(R.id.tvReset).tap()
        // A known address makes the backend log a reset mail.
        waitUntil { "password reset link mailed to forgot@trip.test" in backend.log }
        // The dialog closes afterwards; after dismissal its dialog may be null.
        waitUntil { dialog.dialog == null || !dialog.dialog.isShowing }
    }

    @Test
    fun registerWithMobileVerifyResendAndSetUpProfile() {
        val login = loginScreen()
        login.tap(R.id.tvMobile)
        // Country code 91 with this number gives "+919876501234" in the log.
        login.findViewById<CountryCodePicker>(R.id.ccp).setCountryForPhoneCode(91)
        login.type(R.id.etNumber, "9876501234")
        login.tap(R.id.tvSendOtp)
        waitUntil { login.findViewById<View>(R.id.etOtp) != null }
        login.tap(R.id.tvResend)
        // The code message is shown again after the resend.
        waitUntil { login.getString(R.string.text_otp) in login.texts() }
        // Taken after the resend, so this is the newest code.
        val otp = lastOtp()
        // One code was sent for the first request and one for the resend.
        assertEquals(2, backend.log.count { it.startsWith("OTP for +919876501234") })
        login.type(R.id.etOtp, "0000")
        login.tap(R.id.tvDone)
        // A wrong code is refused with the backend's message.
        waitUntil { "The code is incorrect" in login.texts() }
        login.type(R.id.etOtp, otp)
        login.tap(R.id.tvDone)
        // A correct code leads to the profile set-up form.
        waitUntil { login.findViewById<View>(R.id.tvFinish) != null }
        login.type(R.id.etName, "Mobile User")
        login.type(R.id.etEmail, "mobile@trip.test")
        login.type(R.id.etPassword, "secret1")
        login.tap(R.id.tvFinish)
        waitUntil { loggedIn() }
        assertEquals("9876501234", user().mobileNo)
        assertEquals("+91", user().countryCode)
        assertEquals("Mobile User", user().fullName)
        // Verifying and then setting up the profile leave exactly one account with this number.
        assertEquals(1, backend.users.values.count { it.get("mobileNo")?.asString == "9876501234" })
    }

    @Test
    fun theCodeScreenOpensWhenTheCodeIsSentWhileTheAppIsInTheBackground() {
        val controller = Robolectric.buildActivity(LoginSignUpActivity::class.java).setup()
        val login = controller.get()
        login.tap(R.id.tvMobile)
        login.type(R.id.etNumber, "9876509090")
        // A plain click, after which the activity is paused, its state saved and stopped, so the
        // answer can arrive while it is in the background.
        login.findViewById<View>(R.id.tvSendOtp).performClick()
        controller.pause().saveInstanceState(Bundle()).stop()
        // The code screen's fragment is added even while the activity is stopped.
        waitUntil { login.supportFragmentManager.fragments.any { it is VerifyOtpFragment } }
        controller.start().resume()
        // After resuming, its view is shown.
        waitUntil { login.findViewById<View>(R.id.etOtp) != null }
    }

    @Test
    fun signUpWithEmailAfterAnAbandonedMobileSignUpMakesAnAccountOfItsOwn() {
        val login = loginScreen()
        login.tap(R.id.tvMobile)
        login.type(R.id.etNumber, "9876505678")
        login.tap(R.id.tvSendOtp)
        waitUntil { login.findViewById<View>(R.id.etOtp) != null }
        // Two back presses leave the code screen and return to the start of the login screen.
        login.onBackPressed()
        login.onBackPressed()
        waitUntil { login.findViewById<View>(R.id.tvSignup)?.isShown == true }
        login.tap(R.id.tvSignup)
        login.type(R.id.etName, "Mail User")
        login.type(R.id.etEmail, "after-mobile@trip.test")
        login.type(R.id.etPassword, "secret1")
        login.tap(R.id.tvFinish)
        waitUntil { loggedIn() }
        assertEquals("after-mobile@trip.test", user().email)
        // The mobile account from the abandoned flow still exists.
        val mobile = synchronized(backend) { backend.users.values.single { it.get("mobileNo")?.asString == "9876505678" } }
        // The email sign-up made a separate account rather than reusing the mobile one.
        assertFalse(mobile.get("_id").asString == user()._id)
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun facebookLoginCallsTheSdkAndSignsUpWithItsAnswer() {
        val login = loginScreen()
        login.tap(R.id.tvFb)
        // The Facebook button starts the SDK's FacebookActivity.
        assertEquals("com.facebook.FacebookActivity", shadowOf(login).nextStartedActivityForResult.intent.component!!.className)
        val fragment = login.supportFragmentManager.fragments.filterIsInstance<LoginFragment>().first()
        // Calls the fragment's SDK callbacks directly with a profile and a friend list, as the SDK
        // would.
        fragment.onGetprofileSuccess(JSONObject("""{"id":"fb42","name":"Fb User","email":"fb42@trip.test"}"""), null)
        fragment.onGetFbFriends(listOf("fb7", "fb9"))
        waitUntil { login.findViewById<View>(R.id.tvFinish) != null }
        // The set-up form is filled from the Facebook profile.
        assertEquals("Fb User", login.findViewById<EditText>(R.id.etName).text.toString())
        // A Facebook sign-up shows no password field.
        assertEquals(View.GONE, login.findViewById<View>(R.id.rlPassword).visibility)
        login.tap(R.id.tvFinish)
        waitUntil { loggedIn() }
        assertEquals("fb42", user().facebookId)
        assertEquals("fb42@trip.test", user().email)
        // The friend ids are stored on the backend user as a JSON array.
        assertEquals("[\"fb7\",\"fb9\"]", backend.users[user()._id]!!.get("friends").toString())
    }

    @Test
    fun aFailedFacebookProfileRequestLeavesTheUserOnTheLoginScreen() {
        val login = loginScreen()
        login.tap(R.id.tvFb)
        val fragment = login.supportFragmentManager.fragments.filterIsInstance<LoginFragment>().first()
        // User count before the attempt, used to check that no account is created.
        val users = synchronized(backend) { backend.users.size }
        System.setProperty("https.proxyHost", "127.0.0.1")
        // Sends HTTPS traffic to a local proxy address, so the app's request for the Facebook
        // profile fails.
        System.setProperty("https.proxyPort", "9")
        try {
            fragment.onFbLoginSuccess()
            // Waits up to 60 seconds for the failure toast.
            waitUntil(60000) { ShadowToast.getTextOfLatestToast() != null }
        } finally {
            // Cleared even when the wait fails, so later requests in the run are not sent through
            // the proxy.
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
        assertFalse(loggedIn())
        // The user stays on the login screen with the Facebook button shown.
        assertTrue(login.findViewById<View>(R.id.tvFb).isShown)
        assertEquals(users, synchronized(backend) { backend.users.size })
    }

    @Test
    fun termsAndPrivacyPagesOpenFromTheLoginScreen() {
        val login = loginScreen()
        val terms = login.findViewById<TextView>(R.id.tvPrivacy)
        (terms.text as Spanned).getSpans(0, terms.text.length, ClickableSpan::class.java)[0].onClick(terms)
        val intent = shadowOf(login).nextStartedActivity
        // Builds the activity the span started, from that intent.
        val page = Robolectric.buildActivity(BaseActivity::class.java, intent).setup().get()
        assertEquals(page.getString(R.string.terms_and_condition), page.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The page's WebView loads the terms page address.
        assertEquals("https://www.legal-pages.example/terms.html", shadowOf(page.findViewById<WebView>(R.id.wvUrl)).lastLoadedUrl)
    }

    @Test
    fun expiredSessionClearsPrefsButDeviceTokenAndOpensLogin() {
        // A device token saved beforehand, to check that it survives the logout.
        prefs.save("deviceToken", "device-1")
        val login = loginScreen()
        login.tap(R.id.tvMobile)
        login.findViewById<CountryCodePicker>(R.id.ccp).setCountryForPhoneCode(44)
        login.type(R.id.etNumber, "7700900123")
        login.tap(R.id.tvSendOtp)
        // Waits for the code screen, where tvResend is shown.
        waitUntil { login.findViewById<View>(R.id.tvResend) != null }
        // Clearing the backend's tokens invalidates the current session.
        synchronized(backend) { backend.tokens.clear() }
        login.tap(R.id.tvResend)
        // The resend is then refused, and the app shows the expired-session dialog.
        waitUntil { latestDialog()?.isShowing == true && "Your session has expired. Please log in again." in latestDialog()!!.window!!.decorView.texts() }
        tapDialogButton()
        // Only the device token is kept; the app token is cleared and the login screen is opened
        // again.
        assertEquals("device-1", prefs.getString("deviceToken", ""))
        assertEquals("", prefs.getString(AppConstants.APP_TOKEN, ""))
        assertEquals(LoginSignUpActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }
}
