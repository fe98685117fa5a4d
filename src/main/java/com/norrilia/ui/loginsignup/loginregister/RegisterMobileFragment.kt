/*
 * Collects a phone number and country code, validates it, and sends it with the saved device token
 * to the presenter's login call. The presenter answers through the View callbacks: showLoader
 * toggles the dialog, apiSuccess saves the token and opens the OTP screen, and apiError or
 * apiFaliure show a message. The presenter is attached once the layout exists, so callbacks can
 * reach it, and detached in onDestroy.
 */
package com.norrilia.ui.loginsignup.loginregister

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norrilia.R
import com.norrilia.model.UserData
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.loginsignup.verifyotp.VerifyOtpFragment
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror
import kotlinx.android.synthetic.main.fragment_register_mobile.view.*
import okhttp3.ResponseBody

class RegisterMobileFragment : Fragment(), LoginRegisterContract.View {
    private var presenter = LoginRegisterPresenter()
    /**
     * Built in onViewCreated because it needs the view's context; until then it is null, which is
     * why showLoader uses a safe call.
     */
    private var loadingBox: LoadingDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_mobile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attached before the click listeners are set, so any response to loginApi can reach this
        // fragment.
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        setToolbar()
        setClickEvents()
    }

    private fun setToolbar() {
        view!!.toolbar.setNavigationIcon(R.drawable.ic_back_dark)
        view!!.toolbar.setNavigationOnClickListener(View.OnClickListener {
            activity?.onBackPressed()
        })
    }

    private fun setClickEvents() {
        // A request goes out only when validation passes and the network is active; otherwise the
        // field shows an error or a snack appears.
        view!!.tvSendOtp.setOnClickListener(View.OnClickListener {
            if (validateOk()) {
                if (view!!.tvSendOtp.context.isNetworkActive()) {
                    val map = HashMap<String, String>()
                    map["countryCode"] = view!!.ccp.selectedCountryCodeWithPlus
                    map["deviceToken"] = PrefsManager.get().getString("deviceToken", "")
                    map["mobileNo"] = view!!.etNumber.text.toString().trim()
                    presenter.loginApi(map)
                } else {
                    view?.showSnack(R.string.network_error)
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    /**
     * Checks run in order and stop at the first failure. "abc" and "000" fail the pattern,
     * "0123456" passes the pattern but fails the leading-zero check, "12345" fails the length
     * check, and "123456" passes every check.
     */
    private fun validateOk(): Boolean {
        if (view!!.etNumber.text.toString().trim().isEmpty()) {
            view!!.etNumber.error = activity!!.getString(R.string.phone_cannot_empty)
            view!!.etNumber.requestFocus()
            return false
        } else if (!"[0]*[1-9][0-9]*".toRegex().matches(view!!.etNumber.text.toString().trim())) {//****** Must have at least one non zero char**********
            view!!.etNumber.requestFocus()
            view!!.etNumber.error = getString(R.string.eror_valid_number)
            return false
        } else if (view!!.etNumber.text.toString().startsWith("0")) {//****** First number should not be zero**********
            view!!.etNumber.requestFocus()
            view!!.etNumber.error = getString(R.string.eror_valid_number)
            return false
        } else if (view!!.etNumber.text.toString().trim().length < 6) {//****** Phone number must contain at least 6 numbers**********
            view!!.etNumber.requestFocus()
            view!!.etNumber.error = getString(R.string.length_msg)
            return false
        }
        return true
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    override fun apiSuccess(data: UserData?) {
        // Saves the access token under APP_TOKEN with a "bearer " prefix.
        PrefsManager.get().save(AppConstants.APP_TOKEN, "bearer ${data?.accessToken}")
        val bundle = Bundle()
        // The profile setup step reaches VerifyOtpFragment through its arguments under the key
        // "step".
        bundle.putString("step", data?.profileSetUpStep)
        val verifyOtpFragment = VerifyOtpFragment()
        verifyOtpFragment.arguments = bundle
        // Replaces the frameLayout content and adds the change to the back stack, so pressing back
        // returns here. commitAllowingStateLoss still commits after the state is saved, though
        // that change can then be lost.
        activity?.supportFragmentManager?.beginTransaction()
                ?.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_left_in, R.anim.slide_out_right)
                ?.replace(R.id.frameLayout, verifyOtpFragment)
                ?.addToBackStack(null)
                ?.commitAllowingStateLoss()
    }

    /**
     * Hands the raw error body and this fragment's view to displayApiError, which shows the
     * message.
     */
    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
    }
}
