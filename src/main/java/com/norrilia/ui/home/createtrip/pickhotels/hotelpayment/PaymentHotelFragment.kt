/*
 * Collects card details for a hotel payment, checks them, turns them into a Stripe token and hands
 * the token to the presenter as an add-card request. Tapping Pay first runs validateOk on the raw
 * text fields. If those checks pass, generateToken builds a Stripe Card, checks it again with
 * Stripe's rules and requests a token while a progress dialog is shown. The presenter answers
 * through the View callbacks: a saved card returns to the previous screen, a created trip closes
 * the activity, and errors appear as a snackbar. The presenter is attached in init and detached in
 * onDestroyView, and these two calls must stay paired.
 */
package com.norrilia.ui.home.createtrip.pickhotels.hotelpayment

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Card
import com.stripe.android.model.Token
import com.norrilia.R
import com.norrilia.model.createtriresponse.Data
import com.norrilia.model.payment.Datum
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.AppConstants
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror
import com.norrilia.utils.MonthYearTextWatcher

import java.util.HashMap

import kotlinx.android.synthetic.main.fragment_payment_hotel.*

import okhttp3.ResponseBody

/**
 * For Payment
 */
class PaymentHotelFragment : Fragment(), PaymentHotelContract.View {
    /**
     * Stays null until init runs, so showLoader reaches it through a safe call.
     */
    private var loadingBox: LoadingDialog? = null
    /**
     * Holds the id of the latest Stripe token and is overwritten on each successful token request.
     */
    private var tokenID: String = ""
    private val presenter = PaymentHotelPresenter()
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_payment_hotel, container, false)
    }

    /**
     * init must run before clickEvents, so the presenter is attached and the loader exists before
     * any tap can reach them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        clickEvents()
        setToolbar()
    }

    private fun setToolbar() {
        toolbar.setNavigationOnClickListener {
            activity!!.onBackPressed()
        }
    }

    private fun clickEvents() {
        // The field checks must pass before generateToken runs, because generateToken parses the
        // expiry text by fixed positions.
        tvPay.setOnClickListener {
            if (validateOk())
                generateToken();
        }
        tvCancel.setOnClickListener { activity?.onBackPressed() }
    }

    private fun generateToken() {
        // The expiry text is split by position: the first two characters give the month and
        // everything from index 3 gives the year, so "07/26" yields month 7 and year 26.
        val card = Card.BRAND_RESOURCE_MAP.let {
            Card(etCardNumber.text.toString().trim(),
                    (etMM.text.toString().substring(0, 2)).toInt(),
                    (etMM.text.toString().substring(3)).toInt(),
                    etCvv.text.toString().trim())
        }

        // The checks run in order: number, then CVC, then month. The first failure marks its field
        // and moves focus there; validateCard then checks the card as a whole.
        if (!card.validateNumber()) {
            etCardNumber?.error = getActivity()!!.getString(R.string.error_invalid_card_number)
            etCardNumber.requestFocus()
        } else if (!card.validateCVC()) {
            etCvv?.error = getActivity()!!.getString(R.string.error_invalid_cvv)
            etCvv.requestFocus()
        } else if (!card.validateExpMonth()) {
            etMM?.error = getActivity()!!.getString(R.string.error_invalid_month)
            etMM.requestFocus()
        } else if (card.validateCard()) {

            // The dialog cannot be cancelled, which blocks further taps while the token request
            // runs; both Stripe callbacks dismiss it.
            val pDialog = ProgressDialog(getContext())
            pDialog.setMessage(getString(R.string.progress_card))
            pDialog.isIndeterminate = false
            pDialog.setCancelable(false)
            pDialog.show()

            val stripe = Stripe(context!!, AppConstants.STRIPE_KEY_LIVE)
            stripe.createToken(
                    card,
                    object : TokenCallback {
                        override fun onSuccess(token: Token?) {
                            pDialog.dismiss()
                            // The map carries the token and defaultStatus, which is "1" when the
                            // save box is ticked and "0" otherwise. context is null if the
                            // fragment was detached while Stripe was working, and in that case a
                            // snackbar is shown instead of sending the request.
                            tokenID = token!!.id
                            val hashMapAddCard = HashMap<String, String>()
                            hashMapAddCard.put("stripeToken", tokenID)
                            hashMapAddCard.put("defaultStatus", if (cbSave?.isChecked == true) "1" else "0")
                            if (context != null && context!!.isNetworkActive())
                                presenter.apiAddCard(hashMapAddCard)
                            else
                                view?.showSnack(R.string.network_error)

                        }

                        // No retry is made; Stripe's message is shown and the user can tap Pay
                        // again.
                        override fun onError(error: Exception?) {
                            pDialog.dismiss()
                            Toast.makeText(
                                    getContext(),
                                    error?.message,
                                    Toast.LENGTH_SHORT
                            ).show()
                        }
                    })
        } else {
            // Reached when the number, CVC and month all pass but validateCard rejects the card as
            // a whole.
            view?.showSnack(getString(R.string.error_valid_card))
        }
    }

    /**
     * Replaces every character except the last four with '*' and inserts a space before each new
     * group of four. For "4242424242424242", spaces go in at i = 4, 8 and 12, because i + len
     * reaches 5, 10 and 15, giving "**** **** **** 4242".
     */
    private fun getCardno(cardNo: String): StringBuilder {
        var nocard = StringBuilder()
        var len = 1
        for (i in cardNo.indices) {

            if (i < cardNo.length - 4) {
                if (i!=0 && (i + len) % 5 == 0) {
                    nocard.append(' ');
                    len++
                }
                nocard.append('*');
            } else {
                if (i!=0 && (i + len) % 5 == 0) {
                    nocard.append(' ');
                    len++
                }
                nocard.append(cardNo[i]);
            }
        }
        return nocard;
    }

    private fun init(view: View) {
        // Attaching here, before the click listeners exist, means every presenter call has a view
        // to answer to.
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)

        etMM.addTextChangedListener(MonthYearTextWatcher(etMM))
    }

    /**
     * finish runs first, and the slide animation set right after it applies to this activity's
     * exit.
     */
    override fun apiSuccessCreate(data: Data?) {
        Toast.makeText(
                context,
                getString(R.string.text_created),
                Toast.LENGTH_SHORT
        ).show()
        activity?.finish()
        activity?.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_out_right)
    }

    /**
     * The returned card list is not used; success just returns to the previous screen.
     */
    override fun apiSuccessCard(data: List<Datum>) {
        activity!!.onBackPressed()
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody,view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A late answer then finds no view instead of a fragment that has left its activity.
        presenter.detachView()
    }


    /**
     * Each check marks the first failing field, moves focus there and returns false. The order is:
     * card number, CVV present, CVV at least 3 characters, expiry present, expiry containing "/",
     * month at most 12, holder name.
     */
    private fun validateOk(): Boolean {

        if (etCardNumber.text.toString().trim().length == 0) {
            etCardNumber?.error = getActivity()!!.getString(R.string.error_empty_card_number)
            etCardNumber.requestFocus()
            return false
        } else if (etCvv.text.toString().trim().length == 0) {
            etCvv?.error = getActivity()!!.getString(R.string.error_empty_card_cvv)
            etCvv.requestFocus()
            return false
        } else if (etCvv.text.toString().trim().length < 3) {
            etCvv?.error = getActivity()!!.getString(R.string.validation_card_cvv)
            etCvv.requestFocus()
            return false
        } else if (etMM.text.toString().trim().length == 0) {
            etMM?.error = getActivity()!!.getString(R.string.error_empty_card_expiry)
            etMM.requestFocus()
            return false
        } else if (!etMM.text.toString().trim().contains("/")) {
            etMM?.error = getActivity()!!.getString(R.string.error_incorrwct_card_expiry)
            etMM.requestFocus()
            return false
        } else if (etMM.text.toString().substring(0, 2).toInt() > 12) {
            etMM?.error = getActivity()!!.getString(R.string.enter_valid_validity_month)
            etMM.requestFocus()
            return false
        } else if (etCardHolderName.text.toString().trim().length == 0) {
            etCardHolderName?.error = getActivity()!!.getString(R.string.error_empty_card_holder_name)
            etCardHolderName.requestFocus()
            return false
        }
        return true
    }


}
