/*
 * Screen where the user types a one-time code to verify, or asks for a new one. Click handlers
 * check input and connectivity, then call the presenter. The presenter reports back through the
 * contract callbacks. A successful verification stores the bearer token and then routes on the
 * server's profileSetUpStep. Step "2" opens profile set-up; step "3" saves the user and starts the
 * home screen. The presenter is attached in onViewCreated and detached in onDestroy.
 */
package com.norrilia.ui.loginsignup.verifyotp

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norrilia.R
import com.norrilia.model.UserData
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.HomeActivity
import com.norrilia.ui.loginsignup.setupprofile.ProfileSetUpFragment
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror
import kotlinx.android.synthetic.main.fragment_verify_otp.*
import okhttp3.ResponseBody

class VerifyOtpFragment : Fragment(), VerifyOtpContract.View {
    private var loadingBox: LoadingDialog? = null
    /**
     * Created with the fragment; it only reaches this screen between attachView and detachView.
     */
    private val presenter = VerifyOtpPresenter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_verify_otp, container, false);

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attached before the click handlers are set, so any request they start can report back.
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        setClickEvents()
        setToolbar()
        // A "step" argument of "3" relabels the done button as login; a missing or other value
        // keeps the layout's text.
        val step = arguments?.getString("step", "")
        if (step == "3") {
            tvDone.text = getString(R.string.login)
        }
    }

    private fun setToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_back_dark)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * loadingBox is null until onViewCreated runs, so earlier calls do nothing.
     */
    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiResendSuccess(data: UserData?) {
        view?.showSnack(getString(R.string.text_otp))
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
    }

    override fun apiSuccess(data: UserData?) {
        // The "bearer " prefix is stored with the token because presenters read APP_TOKEN and send
        // it unchanged.
        PrefsManager.get().save(AppConstants.APP_TOKEN, "bearer ${data?.accessToken}")
        // Step "2" swaps profile set-up into frameLayout and keeps this screen on the back stack.
        // Any step other than "2" or "3" only stores the token.
        if (data?.profileSetUpStep == "2") {
            activity?.supportFragmentManager?.beginTransaction()
                ?.setCustomAnimations(
                    R.anim.slide_in,
                    R.anim.slide_out,
                    R.anim.slide_left_in,
                    R.anim.slide_out_right
                )?.replace(R.id.frameLayout, ProfileSetUpFragment())
                ?.addToBackStack(null)
                ?.commit()
        } else if (data?.profileSetUpStep == "3") {
            // User data and login flags are saved before HomeActivity starts, so home finds them
            // already in place.
            PrefsManager.get().save(AppConstants.USER_DATA, data)
            PrefsManager.get().save(AppConstants.LOGIN_STATUS, 1)
            PrefsManager.get().save(AppConstants.STRIPE_STATUS, data != null && data.stripeVerified)
            startActivity(Intent(context, HomeActivity::class.java))
            activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            // Closes this activity and the ones below it in the task, so back cannot return to the
            // login flow.
            activity?.finishAffinity()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    /**
     * Both buttons check connectivity first, so no request is enqueued while offline.
     */
    private fun setClickEvents() {
        tvResend.setOnClickListener {
            if (etOtp.context.isNetworkActive())
                presenter.apiResendOtp()
            else
                view?.showSnack(R.string.network_error)
        }

        tvDone.setOnClickListener {
            // Input is trimmed, so a whitespace-only code counts as empty, and the trimmed value
            // is what gets sent.
            if (etOtp.text.toString().trim().isEmpty()) {
                etOtp.error = activity!!.getString(R.string.otp_cannot_empty)
                etOtp.requestFocus()
            } else if (etOtp.context.isNetworkActive())
                presenter.apiVerifyOtp(etOtp.text.toString().trim())
            else view?.showSnack(R.string.network_error)
        }
    }
}
