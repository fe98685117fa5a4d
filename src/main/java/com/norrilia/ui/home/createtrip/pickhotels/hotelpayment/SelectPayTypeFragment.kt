/*
 * Lets the user choose how to pay for a hotel package: in full, by down payment with installments,
 * or later. onViewCreated attaches the presenter and registers listeners, then reads the package
 * JSON, the down-payment floor and the start date from the fragment arguments. The package total
 * is the sum of each room's price times its room count. Choosing a radio button sets payType and
 * the amount shown, and the percent and installment steppers adjust the down-payment terms. The
 * pay button either sends the package through the presenter (pay later) or passes it as JSON to
 * CardListingFragment, and presenter callbacks close the activity on success or show errors.
 */
package com.norrilia.ui.home.createtrip.pickhotels.hotelpayment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.createtriresponse.Data
import com.norrilia.model.hotellisting.HotelData
import com.norrilia.model.tripdetail.Leader
import com.norrilia.model.uploadpackage.UploadPackageMain
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.createtrip.pickhotels.PickHotelsContract
import com.norrilia.ui.home.createtrip.pickhotels.PickHotelsPresenter
import com.norrilia.ui.home.createtrip.setuppayment.CardListingFragment
import com.norrilia.utils.AppConstants
import com.norrilia.utils.displayApiError
import com.norrilia.utils.getDateFromFormat
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs

import okhttp3.ResponseBody

class SelectPayTypeFragment : Fragment(), PickHotelsContract.View, View.OnClickListener {

    private var loadingBox: LoadingDialog? = null

    private val presenter = PickHotelsPresenter()
    /**
     * Payment type code, kept as text and parsed on pay: "0" is pay later, "1" is down payment and
     * "2" is full. It stays at "0" until a radio button fires.
     */
    private var payType = "0"
    private var packageData = UploadPackageMain()
    /**
     * Down-payment percent read from the arguments; it is both the value first shown and the
     * lowest percent setValue allows.
     */
    private var downPay = "10"
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_pay_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // clickEvents runs before rbFull is checked below, so checking it fires the listener and
        // sets payType to "2". getDataFromBack must run before calculateTotalAmount, because the
        // total is built from the package it loads.
        init(view)
        clickEvents()
        setToolbar()
        getDataFromBack()
        view.findViewById<RadioButton>(R.id.rbFull).isChecked = true
        view.findViewById<TextView>(R.id.tvPay).text =
            activity?.getString(R.string.text_total_amount) + calculateTotalAmount()
        // The amount starts as the full total. totalAmount keeps that total as text and is not
        // changed by later radio or percent changes.
        packageData.amount = calculateTotalAmount()
        packageData.totalAmount = calculateTotalAmount().toString()
    }

    /**
     * Sums roomPrice × totalRooms over every room of every package; for example, rooms of 100 × 2
     * and 50 × 1 give 250. A null package list, room list, price or count throws.
     */
    private fun calculateTotalAmount(): Int {
        var amount = 0
        packageData.packages!!.forEachIndexed { packageIndex, packagesData ->
            packagesData.rooms!!.forEachIndexed { roomIndex, rooms ->
                amount += packageData.packages!![packageIndex].rooms!![roomIndex].roomPrice!! * packageData.packages!![packageIndex].rooms!![roomIndex].totalRooms!!
            }
        }
        return amount
    }

    private fun getDataFromBack() {
        // Replaces the default package with the one passed in as JSON.
        packageData =  Gson().fromJson(arguments?.getString("packageData",""),
            UploadPackageMain::class.java)
        downPay = arguments!!.getString("downPer","10")
        view!!.findViewById<TextView>(R.id.tvPercentValue).text = "$downPay%"
        checkDays()
    }

    /**
     * Sets the installment count from the absolute number of whole days between now and the trip
     * start date, so a past date counts the same as a future one. Under 30 days disables down
     * payment. The later branches only see 30 days or more, so 30–59 days gives 2 installments and
     * 60 or more gives 3; for example, 45 days gives 2 and 75 gives 3.
     */
    private fun checkDays() {
        // Hidden here; only selecting down payment shows it again.
        view!!.findViewById<RelativeLayout>(R.id.rlNumber).visibility = View.GONE
        val todayDate: Calendar = Calendar.getInstance()
        val todayTime = todayDate.timeInMillis
        val dat = arguments?.getString("startDate","")!!
            .getDateFromFormat(AppConstants.DATE_FORMAT_BACKEND)
        val mDifference = todayTime - dat.time
        val mDifferenceDates = TimeUnit.MILLISECONDS.toDays(abs(mDifference))
        if (mDifferenceDates.toInt() < 30)
            view!!.findViewById<RadioButton>(R.id.rbDown).isEnabled = false
        else if (30 > mDifferenceDates.toInt() || 59 < mDifferenceDates.toInt())
            view!!.findViewById<TextView>(R.id.tvGuest).text = "3"
        else view!!.findViewById<TextView>(R.id.tvGuest).text = "2"
    }

    private fun setToolbar() {
       view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun clickEvents() {
        view!!.findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rbDown -> {
                    payType = "1"
                    // Integer percent of the total, truncated: 10% of 255 is 2550 / 100 = 25.
                    packageData.amount =
                        view!!.findViewById<TextView>(R.id.tvPercentValue)
                            .text.toString().removeSuffix("%")
                            .toInt() * calculateTotalAmount() / 100
                    view!!.findViewById<TextView>(R.id.tvPay).text =
                        activity?.getString(R.string.text_total_amount) + packageData.amount
                    view!!.findViewById<RelativeLayout>(R.id.rlDown).visibility = View.VISIBLE
                    // Re-run on every switch to down payment so the installment count shown
                    // matches the start date again; it hides rlNumber, which is shown after it.
                    checkDays()
                    view!!.findViewById<RelativeLayout>(R.id.rlNumber).visibility =
                        View.VISIBLE
                }
                R.id.rbFull -> {
                    payType = "2"
                    packageData.amount = calculateTotalAmount()
                    view!!.findViewById<TextView>(R.id.tvPay).text =
                        activity?.getString(R.string.text_total_amount) + calculateTotalAmount()
                    view!!.findViewById<RelativeLayout>(R.id.rlDown).visibility = View.GONE
                    view!!.findViewById<RelativeLayout>(R.id.rlNumber).visibility =
                        View.GONE
                }
                R.id.rbLater -> {
                    // Pay later keeps the full total as the amount but shows the publish label
                    // instead of a price.
                    payType = "0"
                    packageData.amount = calculateTotalAmount()
                    view!!.findViewById<TextView>(R.id.tvPay).text =
                        activity?.getString(R.string.publish_trip)
                    view!!.findViewById<RelativeLayout>(R.id.rlDown).visibility = View.GONE
                    view!!.findViewById<RelativeLayout>(R.id.rlNumber).visibility =
                        View.GONE
                }
            }
        }

        view!!.findViewById<TextView>(R.id.tvPay).setOnClickListener {
            // Only down payment copies the installment count and percent from the screen into the
            // package; other types leave those fields as they were.
            packageData.paymentType = payType.toInt()
            when (packageData.paymentType) {
                1 -> {
                    packageData.installmentsNo =
                        view!!.findViewById<TextView>(R.id.tvGuest)
                            .text.toString()
                            .toInt()
                    packageData.downPayPerc = view!!.findViewById<TextView>(R.id.tvPercentValue)
                        .text.toString()
                        .replace("%", "")
                        .toInt()
                }
            }

            // Pay later is submitted straight to the backend, and the result comes back through
            // apiSuccessPackage or the error callbacks. Full and down payment go on to card
            // selection instead, with the package serialized to JSON.
            if (view!!.findViewById<RadioButton>(R.id.rbLater).isChecked) {
                if (context!=null&& context!!.isNetworkActive()) {
                    presenter.apiAddPackage(packageData)
                } else view?.showSnack(R.string.network_error)
            } else {
                val addCardFragment = CardListingFragment()
                val bundle = Bundle()
                bundle.putString("packageData",Gson().toJson(packageData))
                addCardFragment.arguments = bundle
                // The card screen is added over this one and put on the back stack, so pressing
                // back returns here with the selections intact.
                fragmentManager
                    ?.beginTransaction()
                    ?.setCustomAnimations(
                        R.anim.slide_in,
                        R.anim.slide_out,
                        R.anim.slide_left_in,
                        R.anim.slide_out_right
                    )
                    ?.add(R.id.frameLayout, addCardFragment)
                    ?.addToBackStack(null)?.commit()
            }
        }
        // All four stepper buttons share onClick, which routes by view id.
        view!!.findViewById<ImageView>(R.id.ivPercentMinus).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.ivPercentPlus).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.ivPlus).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.ivMinus).setOnClickListener(this)
    }


    private fun init(view: View) {
        // Attaches this fragment as the presenter's view so the callbacks below reach it.
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
    }


    /**
     * Both success callbacks show the same message and close the whole activity with a slide-out
     * animation.
     */
    override fun apiSuccessCreate(data: Data?) {
        Toast.makeText(context, getString(R.string.text_created), Toast.LENGTH_SHORT).show()
        activity?.finish()
        activity?.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_out_right)
    }
    override fun apiSuccess(data: List<HotelData>?) {
        //not required
    }

    /**
     * Toggles the dialog created in init; before init runs, the call does nothing.
     */
    override fun showLoader(isLoading: Boolean) {
        loadingBox?.loading = isLoading
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivPercentPlus -> setValue(view!!.findViewById<TextView>(R.id.tvPercentValue), true)
            R.id.ivPercentMinus -> setValue(view!!.findViewById<TextView>(R.id.tvPercentValue), false)
            R.id.ivPlus -> setValueInstallment(view!!.findViewById<TextView>(R.id.tvGuest), true)
            R.id.ivMinus -> setValueInstallment(view!!.findViewById<TextView>(R.id.tvGuest), false)
        }
    }

    override fun apiSuccessPackage(data: Leader?) {
        Toast.makeText(context, getString(R.string.text_created), Toast.LENGTH_SHORT).show()
        activity?.finish()
        activity?.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_out_right)
    }
    /**
     * Passes the error body and this view to displayApiError.
     */
    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody,view)
    }


    /**
     * Steps the down-payment percent by one between downPay and 95, falling back to downPay when
     * the text is empty. At a bound the value stays put; with downPay 10, minus at 10% leaves 10%.
     * It then recomputes the amount and the pay label from the new percent, whichever radio button
     * is checked.
     */
    private fun setValue(editText: TextView?, plusMinus: Boolean) {
        var count: Int = if (editText!!.text.toString().isEmpty())
            downPay.toInt()
        else
            editText.text.toString().replace("%", "").toInt()
        if (plusMinus && count < 95)
            count += 1
        else if (!plusMinus && count > downPay.toInt())
            count -= 1
        editText.text = "$count%"
        packageData.amount = view!!.findViewById<TextView>(R.id.tvPercentValue).text.toString()
            .removeSuffix("%").toInt() * calculateTotalAmount() / 100
        view!!.findViewById<TextView>(R.id.tvPay).text =
            activity?.getString(R.string.text_total_amount) + packageData.amount
    }

    /**
     * Steps the installment count between 2 and 3. Empty text counts as 2, so pressing plus on
     * empty text shows 3.
     */
    private fun setValueInstallment(editText: TextView?, plusMinus: Boolean) {
        var count: Int = if (editText!!.text.toString().isEmpty()) 2
        else editText.text.toString().replace("%", "").toInt()
        if (plusMinus && count < 3)
            count += 1
        else if (!plusMinus && count > 2)
            count -= 1
        editText.text = "$count"
    }
}
