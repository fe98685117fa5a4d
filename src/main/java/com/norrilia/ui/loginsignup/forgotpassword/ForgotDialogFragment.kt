/*
 * Shows a dialog that takes an email address and requests a password reset for it. On a tap of
 * tvReset, the email is checked on the device, then the network is checked, and only then is the
 * trimmed address passed to ForgotPasswordPresenter. The presenter answers through the
 * ForgotPasswordContract.View callbacks below, which toggle a loading dialog and show either a
 * success toast or an error. The presenter is attached in onViewCreated and detached in onDestroy,
 * so its callbacks reach this fragment only between those two points.
 */
package com.norrilia.ui.loginsignup.forgotpassword

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import com.norrilia.R
import com.norrilia.model.LikeData
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror
import kotlinx.android.synthetic.main.fragment_forgot_password.*
import okhttp3.ResponseBody

class ForgotDialogFragment : DialogFragment(), View.OnClickListener,
    ForgotPasswordContract.View {

    /**
     * Created in init once the view exists; before that, showLoader's safe call does nothing.
     */
    private var loadingBox: LoadingDialog? = null

    /**
     * Made together with the fragment; its view link is set in init and cleared in onDestroy.
     */
    private val presenter = ForgotPasswordPresenter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_forgot_password,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        clickEvents()

        setToolBar()
        init(view)
    }

    private fun init(view: View) {
        // Attaching here lets the presenter's getView() calls return this fragment, so network
        // results can update this dialog.
        presenter.attachView(this)
        loadingBox = LoadingDialog( view.context)
    }

    private fun setToolBar() {
        toolbar.setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The navigation icon closes the whole dialog, not just the fragment's view.
                dialog?.dismiss()
            }
        })

    }

    private fun clickEvents() {
        tvReset?.setOnClickListener(this)
    }

    /**
     * Only tvReset is handled. Validation runs before the network check, so an empty or malformed
     * email shows a field error even when offline.
     */
    override fun onClick(view: View?) {
        when(view?.id){
            R.id.tvReset -> {
                if (validateOk()) {
                    if (tvReset.context.isNetworkActive()){
                        presenter.apiForgot(etEmail.text.toString().trim())
                    }else{
                        tvReset.showSnack(R.string.network_error)
                    }
                }
            }
        }
    }

    /**
     * Returns false on the first rule that fails, puts that rule's message on etEmail and moves
     * focus there. Otherwise it returns true.
     */
    private fun validateOk(): Boolean {
        return when{
            etEmail.text.toString().trim().isEmpty()->{
                etEmail.error = getString(R.string.please_enter_your_email_addr)
                etEmail.requestFocus()
                false
            }

            // Catches input that is not empty but is not an address, such as "user@", which gets
            // the validation message instead of the empty-field message.
            !(Patterns.EMAIL_ADDRESS).matcher(etEmail.text.toString().trim()).matches()->{
                etEmail.error = getString(R.string.email_validation_msg)
                etEmail.requestFocus()
                false
            }

            else -> true
        }
    }

    /**
     * The returned data is ignored; any successful response shows the toast and closes the dialog.
     */
    override fun apiSuccess(data: LikeData?) {
        Toast.makeText(context, getString(R.string.msg_done), Toast.LENGTH_SHORT).show()
        dialog?.dismiss()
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
        presenter.detachView()
    }

    /**
     * Builds a plain untitled Dialog with the right-to-left animation style applied both as its
     * theme and as its window animation. activity!! throws if the fragment has no activity.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!, R.style.animationRightLeft)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.attributes.windowAnimations = R.style.animationRightLeft

        return dialog
    }
}
