/*
 * Login screen: it validates the email and password, builds the request fields, and sends them
 * through LoginRegisterPresenter. On success it saves the token, login flag, user data and Stripe
 * flag in PrefsManager, and then either finishes the current activity, when opened with an
 * "isGuest" argument, or opens HomeActivity and clears the activities beneath. The screen can also
 * open ForgotDialogFragment and toggle password visibility. The presenter is attached in init and
 * detached in onDestroy, and its callbacks drive the loading dialog and the error messages.
 */
package com.norrilia.ui.loginsignup.login

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norrilia.R
import com.norrilia.model.UserData
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.HomeActivity
import com.norrilia.ui.loginsignup.forgotpassword.ForgotDialogFragment
import com.norrilia.ui.loginsignup.loginregister.LoginRegisterContract
import com.norrilia.ui.loginsignup.loginregister.LoginRegisterPresenter
import com.norrilia.utils.AppConstants.APP_TOKEN
import com.norrilia.utils.AppConstants.LOGIN_STATUS
import com.norrilia.utils.AppConstants.STRIPE_STATUS
import com.norrilia.utils.AppConstants.USER_DATA
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror
import kotlinx.android.synthetic.main.fragment_login_new.*
import okhttp3.ResponseBody
import java.util.HashMap

class LoginNewFragment : Fragment(), LoginRegisterContract.View {

    /**
     * Null until init runs, so showLoader calls before then have no effect.
     */
    private var loadingBox: LoadingDialog? = null

    private val presenter = LoginRegisterPresenter()



    /**
     * All four preferences are written before any activity is finished or started.
     */
    override fun apiSuccess(data: UserData?) {

        // The token is stored with a "bearer " prefix, so accessToken "abc" is saved as "bearer
        // abc".
        PrefsManager.get().save(APP_TOKEN,"bearer "+ data?.accessToken )
        PrefsManager.get().save(LOGIN_STATUS,1 )
        PrefsManager.get().save(USER_DATA,data )
        // Saves false when data is null, because the check runs before stripeVerified is read.
        PrefsManager.get().save(STRIPE_STATUS, data != null && data.stripeVerified)


        // Only the presence of the "isGuest" key is checked, not its value. Finishing the activity
        // returns to whatever lies beneath it.
        if (arguments != null && arguments?.containsKey("isGuest") == true){
            activity?.finish()
        }else{
            startActivity(Intent(context,HomeActivity::class.java))
            activity?.overridePendingTransition(R.anim.slide_in,R.anim.slide_out)
            // finishAffinity finishes this activity and those below it in the same task, so Back
            // from HomeActivity does not return to login.
            activity?.finishAffinity()

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(
            R.layout.fragment_login_new,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolBar()
        init(view)

        clickEvents()
    }

    private fun clickEvents() {
        tvForgot.setOnClickListener {
            val fragment = ForgotDialogFragment()
            fragment.show(activity?.supportFragmentManager,"Forgot")
        }
        // When checked, a null transformation shows the password as plain text and the label reads
        // "hide". When unchecked, the password is masked again.
        cbPassword.setOnClickListener {
            if (cbPassword.isChecked){
                cbPassword.text = getString(R.string.hide)
                etPassword.transformationMethod = null

            }else{
                cbPassword.text = getString(R.string.show)
                etPassword.transformationMethod = PasswordTransformationMethod()
            }
        }
        tvLogin.setOnClickListener {
            if (validateOk()){
                // The request is a flat string map. deviceToken falls back to an empty string if
                // none was stored, and isLogin is sent as the text "true".
                val params = HashMap<String, String>()
                params["email"] = etEmail.text.toString().trim()
                params["deviceToken"] = PrefsManager.get().getString("deviceToken","")
                params["deviceType"] = "ANDROID"
                params["isLogin"] = "true"
                params["password"] = etPassword.text.toString().trim()
                // The network is checked only after validation passes, so an offline user still
                // sees field errors first.
                if (tvLogin.context.isNetworkActive()){
                    presenter.loginApi(params)
                }else{
                    view?.showSnack(R.string.network_error)
                }
            }
        }
    }
    /**
     * The rules run in order and return false at the first failure, setting that field's error and
     * focus. The email rules come before the password rules.
     */
    private fun validateOk(): Boolean {
        return when {
            etEmail.text.toString().trim().isEmpty() -> {
                etEmail.error = getString(R.string.please_enter_your_email_addr)
                etEmail.requestFocus()
                false
            }
            !Patterns.EMAIL_ADDRESS.matcher(etEmail.text.toString().trim()).matches() -> {
                etEmail.error = getString(R.string.email_validation_msg)
                etEmail.requestFocus()
                false
            }

            etPassword.text.toString().trim().isEmpty() -> {
                etPassword.error = activity!!.getString(R.string.please_enter_password)
                etPassword.requestFocus()
                false
            }
            // Accepts a trimmed length of 6 to 15. "abcde" (5) fails, "abcdef" (6) passes, and a
            // 16-character password fails. "  abcde  " also fails, because trimming leaves 5.
            etPassword.text.toString().trim().length < 6 || etPassword.text.toString().trim().length > 15 -> {
                etPassword.error = activity!!.getString(R.string.short_password)
                etPassword.requestFocus()
                false
            }
            else -> true
        }
    }


    private fun init(view: View) {
        presenter.attachView(this)
        loadingBox = LoadingDialog( view.context)
    }

    private fun setToolBar() {
        toolbar.setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The toolbar's navigation icon hands off to the activity's normal back handling.
                activity?.onBackPressed()
            }
        })

    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError( errorBody,view )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching here stops the presenter from calling back into this fragment after it is
        // destroyed.
        presenter.detachView()
    }

}
