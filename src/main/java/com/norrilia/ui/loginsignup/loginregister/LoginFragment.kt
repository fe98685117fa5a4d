/*
 * Entry screen for logging in or registering, offering Facebook, e-mail login, e-mail sign-up and
 * mobile registration, with a terms and privacy line whose two phrases open in-app web pages. The
 * Facebook path is a chain of callbacks: performLogin, then onActivityResult forwarded to
 * FacebookLogin, then onFbLoginSuccess requests the profile, onGetprofileSuccess stores the id and
 * profile bundle and requests friends, and onGetFbFriends sends everything to the presenter. The
 * presenter answers through apiSuccess, apiError or apiFaliure, and apiSuccess picks the next
 * screen from the returned setup step. The presenter is attached in onViewCreated and detached in
 * onDestroy, and an "isGuest" argument is passed along to later screens.
 */
package com.norrilia.ui.loginsignup.loginregister

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.facebook.FacebookException
import com.facebook.GraphResponse
import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.interfaces.FacebookLoginListener
import com.norrilia.interfaces.OnGetFbFriendsListener
import com.norrilia.model.UserData
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.HomeActivity
import com.norrilia.ui.loginsignup.login.LoginNewFragment
import com.norrilia.ui.loginsignup.setupprofile.ProfileSetUpFragment
import com.norrilia.utils.AppConstants
import com.norrilia.utils.FacebookLogin
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import kotlinx.android.synthetic.main.fragment_login.*

import okhttp3.ResponseBody

import org.json.JSONObject

class LoginFragment : Fragment(), View.OnClickListener, FacebookLoginListener,
    LoginRegisterContract.View,OnGetFbFriendsListener {
    /**
     * Created in onViewCreated, so it stays null until the view exists; every use goes through a
     * safe call.
     */
    private var facebookLogin: FacebookLogin? = null
    /**
     * Friend ids from the latest friends callback; cleared before each refill so repeated logins
     * do not accumulate ids.
     */
    private val friendList = ArrayList<String>()
    /**
     * Written by onGetprofileSuccess and read by onGetFbFriends, so the profile callback must run
     * before the friends callback.
     */
    private var fbId = ""
    /**
     * Facebook profile data handed to ProfileSetUpFragment in apiSuccess; stays null until the
     * profile callback has run.
     */
    private var bundle: Bundle? = null
    private val presenter = LoginRegisterPresenter()
    private var loadingBox: LoadingDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attached before any click can start a request, so presenter callbacks have a view to
        // report to.
        presenter.attachView(this)
        this.facebookLogin = FacebookLogin(this.activity,this)
        loadingBox = LoadingDialog(view.context)
        setSpan()
        setClickEvents()
        // Any arguments bundle, even an empty one, shows the back button.
        if (arguments!=null){
            ivBack.visibility = View.VISIBLE
        }
    }

    /**
     * Colours the first occurrence of each phrase and makes it tappable; the spans include the
     * leading space of " T&C" and " Privacy policy".
     */
    private fun setSpan() {
        val terms = activity?.getString(R.string.by_continuing_you_agree_to_our_privacy_policy_and_t_c)!!
        val spannableStringBuilder = SpannableString(terms)
        val termsText = " T&C"
        val privacyText = " Privacy policy"

        spannableStringBuilder.setSpan(ForegroundColorSpan(ContextCompat.getColor(this.activity!!, R.color.black_85)), terms.indexOf(termsText), terms.indexOf(termsText) + termsText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.setSpan(ForegroundColorSpan(ContextCompat.getColor(this.activity!!, R.color.black_85)), terms.indexOf(privacyText), terms.indexOf(privacyText) + privacyText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val termsClick: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(context, BaseActivity::class.java).putExtra("check", "webview").putExtra("link", "https://www.legal-pages.example/terms.html").putExtra("key", "terms"))
                activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            }

            // Not calling super keeps ClickableSpan from applying the link colour, so the colour
            // from the ForegroundColorSpan stays and only the underline is removed.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }

        val privacyClick: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(context, BaseActivity::class.java).putExtra("check", "webview").putExtra("link", "https://www.legal-pages.example/privacy.html").putExtra("key", "privacy"))
                activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }

        spannableStringBuilder.setSpan(termsClick, terms.indexOf(termsText), terms.indexOf(termsText) + termsText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStringBuilder.setSpan(privacyClick, terms.indexOf(privacyText), terms.indexOf(privacyText) + privacyText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // LinkMovementMethod is what routes taps to the ClickableSpans; without it the phrases are
        // coloured but do nothing.
        tvPrivacy.linksClickable = true
        tvPrivacy.movementMethod = LinkMovementMethod.getInstance()
        tvPrivacy.text = spannableStringBuilder
    }
    private fun setClickEvents() {
        tvFb.setOnClickListener(this)
        ivBack.setOnClickListener(this)
        tvLogin.setOnClickListener(this)
        tvSignup.setOnClickListener(this)
        tvMobile.setOnClickListener(this)
    }

    override fun onClick(clickedView: View?) {
        when (clickedView?.id) {
            R.id.tvFb -> {

                if (isNetworkActive(tvFb.context)) {
                    // The listener is set again before each login so results come back to this
                    // fragment.
                    facebookLogin?.setFacebookLoginListener(this)
                    facebookLogin?.performLogin()
                } else {
                    // Offline, no login starts; only a snackbar is shown.
                    view?.let { showSnack(it, R.string.network_error) }
                }

            }
            R.id.ivBack -> activity?.finish()

            R.id.tvLogin -> { val frag = LoginNewFragment()
                val bundle = Bundle()
                // "isGuest" is forwarded only when the caller supplied it; otherwise the next
                // fragment gets an empty bundle.
                if (arguments!=null && arguments!!.containsKey("isGuest")){
                    bundle.putBoolean("isGuest",arguments?.getBoolean("isGuest",false)!!)
                }
                frag.arguments = bundle
                openFragment(frag)
            }
            R.id.tvSignup -> { val frag = ProfileSetUpFragment()
                // An abandoned mobile or Facebook sign-up leaves its token; the e-mail sign-up starts without it.
                PrefsManager.get().save(AppConstants.APP_TOKEN, "")
                val bundle = Bundle()
                if (arguments!=null && arguments!!.containsKey("isGuest")){
                    bundle.putBoolean("isGuest",arguments?.getBoolean("isGuest",false)!!)
                }
                frag.arguments = bundle
                openFragment(frag)
            }
            R.id.tvMobile -> openFragment(RegisterMobileFragment())
        }
    }

    /**
     * Replaces the content of frameLayout and adds the change to the back stack, so Back returns
     * here; the four animations are enter, exit, pop-enter and pop-exit.
     */
    private fun openFragment(fragment: Fragment) {
        this.activity?.supportFragmentManager?.beginTransaction()?.setCustomAnimations(
            R.anim.slide_in,R.anim.slide_out,R.anim.slide_left_in,R.anim.slide_out_right)
            ?.replace(R.id.frameLayout, fragment)
            ?.addToBackStack(null)?.commit()
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun onFbLoginSuccess() {
        // The friends listener is registered here, before onGetprofileSuccess calls getFriends, so
        // it is in place when the friends result arrives.
        facebookLogin?.getUserProfile()
        facebookLogin?.setOnGetFbFriendsListener(this)
    }

    /**
     * Cancelling leaves the screen as it is, with no message.
     */
    override fun onFbLoginCancel() {
    }

    override fun onFbLoginError(exception: FacebookException?) {
        Toast.makeText(activity,exception?.localizedMessage,Toast.LENGTH_LONG).show()
    }


    /**
     * Passing the result on lets FacebookLogin finish the login; without it none of the Facebook
     * callbacks fire.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        facebookLogin?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * getString throws JSONException when "id" or "name" is missing, whereas a missing e-mail
     * becomes "". For id 123 the image URL asks for the picture of user 123 at 720 high by 600
     * wide.
     */
    override fun onGetprofileSuccess(data: JSONObject?, response: GraphResponse?) {
        bundle = Bundle()
        bundle?.putString("type", "FB")
        bundle?.putString("facebookId", data?.getString("id"))
        bundle?.putString("name", data?.getString("name"))
        bundle?.putString("email", data?.optString("email", ""))
        bundle?.putString("image", "http://graph.facebook.com/${(data?.getString("id"))}/picture?height=720&width=600")
        // Falls back to a single space when data is null.
        fbId = data?.getString("id")?:" "
        facebookLogin?.getFriends()
    }

    /**
     * Request body: the Facebook id, the stored device token ("" if none was saved), the friend
     * ids as a JSON array such as ["11","22"], and a fixed device type.
     */
    override fun onGetFbFriends(friendIds: List<String>?) {
        friendList.clear()
        friendList.addAll(friendIds!!)

        val map = HashMap<String, String>()
        map["facebookId"] = fbId
        map["deviceToken"] = PrefsManager.get().getString("deviceToken", "")
        map["friends"] = Gson().toJson(friendList)
        map["deviceType"] = "ANDROID"
        presenter.loginApi(map)
    }

    override fun apiFaliure() {
        view?.let { showSomeWWerror(it) }
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.let {
            displayApiError(it,errorBody, view)
        }
    }

    override fun apiSuccess(data: UserData?) {
        // The token is stored with its scheme, so accessToken "abc" is saved as "bearer abc".
        PrefsManager.get().save(AppConstants.APP_TOKEN,"bearer ${data?.accessToken}")
        val profile = ProfileSetUpFragment()
        // "isGuest" is added only when a Facebook profile bundle exists; if bundle is null, the
        // profile screen gets null arguments.
        if (arguments!=null && arguments!!.containsKey("isGuest") && bundle!=null) {
            bundle?.putBoolean("isGuest",arguments?.getBoolean("isGuest",false)!!)
        }
        profile.arguments = bundle

        // Step "2" means the profile still needs setting up, so the setup screen opens prefilled
        // from the Facebook bundle; step "3" means setup is complete; any other step or a null
        // body leaves the screen as it is.
        if (data?.profileSetUpStep == "2") {
            this.activity?.supportFragmentManager?.beginTransaction()?.setCustomAnimations(
                R.anim.slide_in,R.anim.slide_out,R.anim.slide_left_in,R.anim.slide_out_right)
                ?.replace(R.id.frameLayout, profile)
                ?.addToBackStack(null)?.commit()
        } else if (data != null && data.profileSetUpStep == "3") {
            // Login status, user data and Stripe status are saved before navigating so the next
            // screen can read them.
            PrefsManager.get().save(AppConstants.LOGIN_STATUS,1)
            PrefsManager.get().save(AppConstants.USER_DATA,data)
            PrefsManager.get().save(AppConstants.STRIPE_STATUS, data.stripeVerified)
            // A guest returns to the activity that opened login; otherwise HomeActivity starts.
            if (arguments!=null && arguments!!.containsKey("isGuest")){
                activity?.finish()
            }else{
                startActivity(Intent(context,HomeActivity::class.java))
                activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                // finishAffinity also closes the activities below this one in the task, so Back
                // from home does not return to login.
                activity?.finishAffinity()
            }

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with attachView in onViewCreated.
        presenter.detachView()

    }
}
