/*
 * Shows a full-screen settings dialog whose rows open the privacy, terms and report screens, a
 * change-password dialog, or a logout confirmation. When the view is created it attaches the
 * presenter, reads the saved user data and hides the change-password row for Facebook logins. It
 * then wires the toolbar and the row clicks. Confirming logout calls the presenter only when a
 * network is active, and the presenter answers through showLoader, apiSuccess, apiError or
 * apiFaliure. On success the fragment tears down the local session and sends the user to the login
 * screen.
 */
package com.norrilia.ui.home.myprofile.settings

import com.norrilia.utils.requireView
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import com.facebook.login.LoginManager
import com.zenvara.ui.home.profile.changepassword.ChangePasswordDialogFragment
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.model.UserData
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.loginsignup.LoginSignUpActivity
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.clearAllNotifications
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import okhttp3.ResponseBody

class SettingsDialogFragment : DialogFragment(), View.OnClickListener, SettingsContract.View {

    private var loadingBox: LoadingDialog? = null
    private var userData: UserData? = null
    /**
     * Created together with the fragment; attachView in init is paired with detachView in
     * onDestroy.
     */
    private val presenter = SettingsPresenter()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Casting activity to Context throws if the fragment is not attached. The animation style
        // is used both as the dialog theme and as its window animations.
        val dialog = Dialog(activity as Context, R.style.DialogAnimation)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        setToolBar()
        clickEvents()
    }

    private fun init(view: View) {
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        userData = PrefsManager.get().getObject(AppConstants.USER_DATA, UserData::class.java)

        // Comparing with true treats a null userData or a null flag as a non-Facebook login, so
        // the change-password row stays visible in those cases.
        if (userData?.isFacebookLogin == true) {
            requireView().findViewById<TextView>(R.id.tvChange).visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    private fun clickEvents() {
        requireView().findViewById<TextView>(R.id.tvPrivacy).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvTerms).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvReport).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvChange).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvLogout).setOnClickListener(this)
    }

    fun showPopUp() {
        val alertDialog = AlertDialog.Builder(activity as Context)
        alertDialog.setMessage(getString(R.string.logout_message))
        // Yes sends the logout call only when a context exists and reports an active network;
        // otherwise it shows a snackbar on the fragment's view. The dialog is cancelled in both
        // cases, and the presenter handles the loader.
        alertDialog.setPositiveButton(getString(R.string.option_yes)) { dialog, which ->
            if (context != null && context!!.isNetworkActive()) {
                presenter.apiLogout()
            } else view?.showSnack(R.string.network_error)
            dialog.cancel()
        }

        alertDialog.setNegativeButton(getString(R.string.option_no)) { dialog, _ -> dialog.cancel() }
        alertDialog.show()
    }

    private fun setApiData() {
        // Each step clears a different piece of session state: the Facebook login, notifications
        // and the socket connection.
        LoginManager.getInstance().logOut()
        activity?.clearAllNotifications()
        com.norrilia.socket.SocketManager.disconnect()
        // The login screen is started before finishAffinity closes the current task's activities,
        // so the app is not left without a screen.
        startActivity(Intent(activity as Context, LoginSignUpActivity::class.java))
        // The value stored under deviceToken is read before removeAll and saved back afterwards,
        // so it is the only preference that survives logout.
        val reg_id = PrefsManager.get().getString("deviceToken", "")
        PrefsManager.get().removeAll()
        PrefsManager.get().save("deviceToken", reg_id)
        activity?.finishAffinity()
    }

    private fun setToolBar() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_dark)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { dialog?.dismiss() }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvPrivacy -> {
                // The link comes from the fragment argument "privacy" and is null if the caller
                // did not supply it. The "check" extra selects the webview mode in BaseActivity.
                startActivity(Intent(context, BaseActivity::class.java)
                        .putExtra("check", "webview")
                        .putExtra("link", arguments?.getString("privacy"))
                        .putExtra("key", "privacy"))
                activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            }
            R.id.tvTerms -> {
                startActivity(Intent(context, BaseActivity::class.java)
                        .putExtra("check", "webview")
                        .putExtra("link", arguments?.getString("terms"))
                        .putExtra("key", "terms"))
                activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            }
            R.id.tvReport -> {
                // The report screen is opened with only the "check" extra and gets no link.
                startActivity(Intent(context, BaseActivity::class.java)
                        .putExtra("check", "report"))
                activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            }

            // Uses the hosting activity's fragment manager, so the change-password dialog sits
            // beside this one rather than inside it.
            R.id.tvChange -> ChangePasswordDialogFragment().show(activity?.supportFragmentManager, "changePassword")
            R.id.tvLogout -> showPopUp()
        }
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
    }

    /**
     * A successful logout response triggers only the local teardown; the response body is not
     * read.
     */
    override fun apiSuccess() {
        setApiData()
    }
}
