/*
 * Runs a change-password dialog. It checks the old, new and confirm fields locally and sends only
 * input that passes those checks to the presenter. Setup in onViewCreated attaches this fragment
 * as the presenter's view and creates the loader. It then wires the click handlers and the
 * toolbar. Through the contract callbacks, the presenter drives the loader, error messages and
 * success handling, and success closes the dialog.
 */
package com.zenvara.ui.home.profile.changepassword

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.Toolbar
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import com.norrilia.R
import com.norrilia.model.LikePojo
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.myprofile.settings.changepassword.ChangePasswordContract
import com.norrilia.ui.home.myprofile.settings.changepassword.ChangePasswordPresenter
import com.norrilia.utils.displayApiError
import com.norrilia.utils.hideKeyboard
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import kotlinx.android.synthetic.main.fragment_change_password.*

import okhttp3.ResponseBody

class ChangePasswordDialogFragment : DialogFragment(),
    ChangePasswordContract.View {
    /**
     * Created with the fragment but attached only in init, so callbacks reach this view only after
     * onViewCreated has run.
     */
    private var presenter: ChangePasswordPresenter = ChangePasswordPresenter()
    /**
     * Null until init runs, which is why showLoader uses a safe call.
     */
    private var loadingBox:LoadingDialog? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_change_password, container, false)

    }

    /**
     * Calling init before clickEvents means the presenter is attached and the loader exists before
     * any Done tap can start a request.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        clickEvents()
        setToolBar()
    }

    private fun init(view: View) {
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
    }

    private fun setToolBar() {
        // The back arrow hides the keyboard before dismissing, so the keyboard does not stay open
        // over the screen underneath.
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            view?.hideKeyboard(context!!)
            dialog.dismiss()
        }
    }

    override fun apiError(errorBody: ResponseBody?) {
        context?.displayApiError(errorBody, view)

    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    /**
     * Shows the confirmation on this fragment's view, then closes the dialog.
     */
    override fun apiSuccess(data: LikePojo?) {
        view?.showSnack(getString(R.string.msg_change_password))
        dialog.dismiss()
    }


    /**
     * Checks run in order on trimmed text, and only the first failure is reported. That field gets
     * the error and focus, and the result is false. For example, old "abc" with new "abc12" passes
     * the first two checks but fails the length rule on the new field.
     */
    private fun validateOk(): Boolean {
        val newPassword = etNewPassword.text.toString().trim()
        val conPassword = etConfirmPassword.text.toString().trim()
        val oldPassword = etOldPassword.text.toString().trim()
        return when {
            oldPassword.isEmpty() -> {
                etOldPassword.error = getString(R.string.please_enter_old_password)
                etOldPassword.requestFocus()
                false
            }
            newPassword.isEmpty() -> {
                etNewPassword.error = getString(R.string.please_enter_new_password)
                etNewPassword.requestFocus()
                false
            }
            // The allowed length is 6 to 15 characters inclusive, after trimming. A 16-character
            // password is rejected here.
            newPassword.length < 6 || newPassword.length > 15 -> {
                etNewPassword.error = getString(R.string.new_password_length_shuld_nt_be_less_thn_6)
                etNewPassword.requestFocus()
                false
            }
            conPassword.isEmpty() -> {
                etConfirmPassword.error  = getString(R.string.please_enter_confirm_password)
                etConfirmPassword.requestFocus()
                false
            }
            conPassword.length < 6 || newPassword.length > 15 -> {
                etConfirmPassword.error = getString(R.string.confirm_password_length_shuld_nt_be_less_thn_6)
                etConfirmPassword.requestFocus()
                false
            }
            // Both values are trimmed, so "secret1 " and "secret1" count as equal.
            newPassword != conPassword -> {
                etConfirmPassword.error = getString(R.string.password_mismatch)
                etConfirmPassword.requestFocus()
                false
            }
            // A new password identical to the old one is rejected even when every other check
            // passes.
            !oldPassword.isEmpty() &&
                    oldPassword == newPassword -> {
                etNewPassword.error = getString(R.string.same_pwd)
                etNewPassword.requestFocus()
                false
            }

            else -> true
        }
    }

    private fun clickEvents() {
        tvDone.setOnClickListener {
            if (validateOk()) {
                // The network check runs only after validation succeeds. Only the old and new
                // values are sent, because the confirm field exists just for the local match
                // check.
                if (context != null && context!!.isNetworkActive()) {
                    presenter.apiChangePassword(
                        etOldPassword.text.toString().trim(), etNewPassword.text.toString()
                            .trim()
                    )

                } else {
                    view?.showSnack(R.string.network_error)
                }

            }

        }
        // Toggles visibility of the old password field only
        cbPassword.setOnClickListener {
            // When this runs, the checkbox state has already toggled. Unchecked masks the old
            // password and sets the label to offer showing it.
            if (!cbPassword.isChecked) {
                cbPassword.text = getString(R.string.show)
                etOldPassword.transformationMethod = PasswordTransformationMethod()
            } else {
                cbPassword.text = getString(R.string.hide)
                etOldPassword.transformationMethod = null
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The animation style is applied both as the dialog theme and as the window animations.
        // The title bar is removed.
        val dlg = Dialog(activity!!, R.style.animationRightLeft)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dlg.window?.attributes!!.windowAnimations = R.style.animationRightLeft

        return dlg
    }

}
