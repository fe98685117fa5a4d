/*
 * Shows the signed-in user's profile screen: name and picture from stored user data, trip counts
 * from a profile request, and entries that open other screens. On each resume it reads the stored
 * user data, draws it, and asks the ProfilePresenter for fresh counts when that data exists; the
 * presenter answers through apiSuccess, apiError or apiFaliure. An "updateUserData" broadcast,
 * listened for only between onStart and onStop, redraws the name and picture. Every menu tap
 * reaches onClick, which opens the matching screen or, for logout, a confirmation dialog whose
 * success path clears local state and returns to login.
 */
package com.norrilia.ui.home.myprofile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.facebook.login.LoginManager
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.base.BaseWithoutAnimationActivity
import com.norrilia.model.UserData
import com.norrilia.model.myprofile.Data
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.myprofile.savedtrips.SavedTripsDialogFragment
import com.norrilia.ui.home.myprofile.settings.SettingsDialogFragment
import com.norrilia.ui.loginsignup.LoginSignUpActivity
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.clearAllNotifications
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror
import okhttp3.ResponseBody

/**
 * A simple [Fragment] subclass.
 */
class ProfileFragment : Fragment(), View.OnClickListener,
        ProfileContract.View {
    /**
     * Created once per fragment instance; it is attached in init on each view creation and
     * detached in onDestroyView.
     */
    private val presenter = ProfilePresenter()
    /**
     * Refreshed from preferences in each onResume; setData always draws from this cached copy,
     * including when the broadcast fires.
     */
    private var userData: UserData? = null
    private var loadingBox: LoadingDialog? = null
    /**
     * Last profile response; the settings and contact entries read their links and contact details
     * from it, so before the first response arrives those extras are null.
     */
    private var data: Data? = null
    /**
     * Redraws from the cached userData without reading preferences again, so it shows the stored
     * copy as of the last onResume. It needs the fragment's view, which exists while the receiver
     * is registered between onStart and onStop.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            setData(view!!)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): android.view.View? {
        return inflater.inflate(R.layout.fragment_my_profile, container, false)
    }


    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init attaches the presenter here, before onResume can start a profile request.
        init(view)
        clickEvents()
    }

    private fun init(view: android.view.View) {
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
    }

    override fun apiSuccessLogout() {
        setApiData()
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    private fun setApiData() {
        // Local sign-out runs only after the server accepted the logout: Facebook session,
        // notifications and socket first, then preferences.
        LoginManager.getInstance().logOut()
        activity?.let { clearAllNotifications(it) }
        com.norrilia.socket.SocketManager.disconnect()


        startActivity(Intent(activity, LoginSignUpActivity::class.java))
        // The device token is read before removeAll and written back after it, so it survives the
        // wipe of every other preference; reversing these steps would lose it.
        val reg_id: String? =
            PrefsManager.get().getString("deviceToken", "")
        PrefsManager.get().removeAll()
        PrefsManager.get().save("deviceToken", reg_id)
        // finishAffinity closes this activity and those below it with the same affinity, so Back
        // from the login screen cannot return to signed-in screens.
        activity?.finishAffinity()

    }

    override fun apiFaliure() {
        view?.let { showSomeWWerror(it) }
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.let { displayApiError(it, errorBody, view) }

    }

    override fun apiSuccess(data: Data?) {
        this.data = data
        // Each count is turned into text as it is; when data is null the safe call gives null, and
        // the field shows the text "null".
        view!!.findViewById<TextView>(R.id.tvTripCount).text =
            data?.myTrips.toString()
        view!!.findViewById<TextView>(R.id.tvTripPar).text =
            data?.participating.toString()
        view!!.findViewById<TextView>(R.id.tvTripInvites).text =
            data?.invites.toString()
        // True only when a response body exists and its stripeVerified flag is set; the result is
        // also saved in preferences under STRIPE_STATUS.
        val stat = data != null && data.stripeVerified
        PrefsManager.get().save(AppConstants.STRIPE_STATUS, stat)
        // The configure prompt is only hidden here, never shown again, so once hidden it stays
        // hidden until the view is recreated.
        if (stat) {
            view!!.findViewById<TextView>(R.id.tvConfigure).visibility =
                View.GONE
            view!!.findViewById<android.view.View>(R.id.viewGone).visibility =
                View.GONE
        }

    }

    override fun onResume() {
        super.onResume()
        // Read on every resume so a change saved under USER_DATA while this fragment was paused is
        // drawn on return.
        userData = PrefsManager.get().getObject(
            AppConstants.USER_DATA,
            UserData::class.java
        )
        setData(view!!)
        // Without stored user data no profile request is made, and the counts keep their layout
        // values.
        if (userData != null) {
            presenter.apiMyProfile()
        }
    }

    private fun setData(view: android.view.View) {
        // The original-size picture is circle-cropped, and the ring drawable is shown if the load
        // fails. Only the context of the passed view is used; the image and name views come from
        // this.view.
        Glide.with(view.context)
            .load(userData?.profilePicURL?.original)
            .apply(RequestOptions.circleCropTransform().error(R.drawable.drawable_ring))
            .into(this.view!!.findViewById<ImageView>(R.id.ivUserImage))
        this.view!!.findViewById<TextView>(R.id.tvname).text = userData?.fullName
    }

    private fun clickEvents() {
        // Every tappable item shares this fragment as its listener; onClick tells them apart by
        // id.
        view!!.findViewById<ImageView>(R.id.ivUserImage).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvReviews).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvSettings).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvContactUs).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvLogout).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvSavedTrips).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llInvites).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llMyTrips).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llPart).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvPayments).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvReceipt).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvConfigure).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.llUserName).setOnClickListener(this)

    }

    /**
     * Registered in onStart and unregistered in onStop, so registrations are paired one to one
     * across start/stop cycles.
     */
    override fun onStart() {
        super.onStart()
        if (activity != null) {
            activity?.registerReceiver(broadcastReceiver, IntentFilter("updateUserData"))
        }
    }

    fun showPopUp() {
        // Yes sends the logout request only when a network is available, otherwise it shows a
        // snackbar; either way the dialog closes, and the local sign-out waits for
        // apiSuccessLogout.
        val alertDialog = AlertDialog.Builder(activity!!)
        alertDialog.setMessage(getString(R.string.logout_message))
        alertDialog.setPositiveButton(
            getString(R.string.option_yes)
        ) { dialog, _ ->
            if (context?.isNetworkActive() == true) {
                presenter.apiLogout()
            } else {
                view?.let { v -> v.showSnack(R.string.network_error) }
            }
            dialog.cancel()
        }
        alertDialog.setNegativeButton(
            getString(R.string.option_no)
        ) { dialog, _ ->
            dialog.cancel()
        }
        alertDialog.show()
    }

    override fun onClick(v: android.view.View?) {
        when (v?.id) {
            // Most entries open BaseActivity, which receives the screen to show in the "check"
            // extra, followed by a slide transition.
            R.id.tvReviews -> {
                startActivity(
                    Intent(activity, BaseActivity::class.java).putExtra(
                        "check",
                        "reviews"
                    )
                )
                activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)


            }
            R.id.ivUserImage, R.id.llUserName -> {
                // The picture and the name row both open the profile detail with a shared-element
                // transition on the picture, named by the R.string.profile text; this route uses
                // BaseWithoutAnimationActivity and no slide.
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity!!,
                    view!!.findViewById<ImageView>(R.id.ivUserImage),
                    activity!!.getString(R.string.profile)
                )
                activity!!.startActivity(
                    Intent(
                        activity,
                        BaseWithoutAnimationActivity::class.java
                    ).putExtra("check", "profileDetail"), options.toBundle()
                )
            }

            R.id.llMyTrips -> {
                startActivity(
                    Intent(activity, BaseActivity::class.java)
                        .putExtra("check", "myTrips")
                )
                activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

            }
            R.id.llPart -> {
                startActivity(
                    Intent(activity, BaseActivity::class.java).putExtra(
                        "check",
                        "participating"
                    )
                )
                activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

            }
            R.id.llInvites -> {
                startActivity(
                    Intent(activity, BaseActivity::class.java).putExtra(
                        "check",
                        "tripInvites"
                    )
                )
                activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

            }
            R.id.tvSavedTrips -> {
                // Shown as a dialog over this screen with no arguments.
                val fragment = SavedTripsDialogFragment()
                fragment.show(activity?.supportFragmentManager, "trips")
            }
            R.id.tvSettings -> {
                val fragment = SettingsDialogFragment()
                val bundle = Bundle()
                // Both links may be null if the profile response has not arrived yet.
                bundle.putString("terms", data?.defaults?.termsAndConditionLink)
                bundle.putString("privacy", data?.defaults?.privacyLink)
                fragment.arguments = bundle
                fragment.show(activity?.supportFragmentManager, "settings")

            }
            R.id.tvPayments -> {
                startActivity(
                    Intent(
                        activity,
                        BaseActivity::class.java
                    ).putExtra("check", "payments")
                )
                activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

            }
            R.id.tvReceipt -> {
                startActivity(
                    Intent(activity, BaseActivity::class.java).putExtra(
                        "check",
                        "receipt"
                    )
                )
                activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

            }
            R.id.tvContactUs -> {
                // Phone, country code and email are forwarded as separate extras from the profile
                // defaults.
                startActivity(
                    Intent(context, BaseActivity::class.java).putExtra(
                        "check",
                        "contact"
                    ).putExtra("phone", data?.defaults?.contactDetails?.phoneNumber)
                        .putExtra("code", data?.defaults?.contactDetails?.countryCode)
                        .putExtra("email", data?.defaults?.contactDetails?.emailId)
                )
                activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

            }
            R.id.tvLogout -> {
                showPopUp()


            }
            R.id.tvConfigure -> {
                startActivity(
                    Intent(context, BaseActivity::class.java).putExtra("check", "webview")
                        .putExtra("key", "stripUrl")
                )
                activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

            }
        }
    }


    override fun onStop() {
        super.onStop()
        if (activity != null) {
            activity?.unregisterReceiver(broadcastReceiver)
        }
    }

    /**
     * Detaching here stops late network callbacks from reaching a destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }
}
