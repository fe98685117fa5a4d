/*
 * Collects a trip's pricing (free flag, price, payment mode and down-payment percent), writes it
 * into the CreateTripBackend parsed from the "tripData" argument, and hands it to
 * SetUpPaymentPresenter to send. When the arguments contain "isEdit", the form is prefilled from
 * the "tripSavedData" JSON and trip_id is set, so the request carries the existing trip's id. The
 * presenter reports back through showLoader, apiSuccess, apiError and apiFaliure. On success, edit
 * mode broadcasts "refreshCheckList" and closes the activity. Create mode instead pushes a
 * CheckListFragment for the new trip's id.
 */
package com.norrilia.ui.home.createtrip.setuppayment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.createtrip.CreateTripBackend
import com.norrilia.model.createtriresponse.Data
import com.norrilia.model.tripdetail.TripData
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.createtrip.checklist.CheckListFragment
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import kotlinx.android.synthetic.main.fragment_setup_payment.*

import okhttp3.ResponseBody

class SetUpPaymentFragment : Fragment(), View.OnClickListener, SetUpPaymentContract.View {

    private var loadingBox: LoadingDialog? = null
    /**
     * Replaced wholesale by getDataFromBack. The default instance only exists until onViewCreated
     * runs.
     */
    private var createTripModel = CreateTripBackend()
    private val presenter = SetUpPaymentPresenter()
    /**
     * Set only by the spinner listener, to "Downpayment" for position 0 and "Full" otherwise.
     */
    private var paymentType = ""
    /**
     * Stays empty when creating a trip. When it is non-empty, onClick copies it into the model as
     * tripId.
     */
    private var trip_id = ""
    /**
     * Chooses which success path apiSuccess takes.
     */
    private var isEdit = false
    private var data: TripData? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setup_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attaching the view first means the presenter's callbacks have a target before any click
        // can start a request.
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        // The adapter must exist before setDataFromBack calls spinner.setSelection.
        setSpinner()
        clickEvents()
        getDataFromBack()
        arguments?.let {
            if(it.containsKey("isEdit")){
                setDataFromBack()
            }
        }
    }

    private fun setDataFromBack() {
        data = Gson().fromJson(arguments?.getString("tripSavedData"), TripData::class.java)
        trip_id = data?._id!!
        isEdit = true
        if (data?.isFree == true) {
            cbTripFree.isChecked = true
            llGone.visibility = View.GONE
        } else {
            cbTripFree.isChecked = false
            llGone.visibility = View.VISIBLE
            etPrice.setText(data?.price.toString())
            // The string comparison maps the saved mode back to a spinner position. "Downpayment"
            // is position 0, because setSpinner adds "Partial Down Payment" first.
            if (data?.paymentMode.equals("Downpayment")) {
                spinner.setSelection(0)
                tvGuest.setText(data?.downPaymentPercent.toString())
            } else {
                spinner.setSelection(1)
            }
        }
    }

    private fun getDataFromBack() {
        // The "" default only applies when the key is absent.
        createTripModel = Gson().fromJson(arguments?.getString("tripData", ""), CreateTripBackend::class.java)
        if(createTripModel.isHotelAdded == true){
            tvCreateTrip.text = getString(R.string.text_add_hotel)
        }
    }

    private fun clickEvents() {
        rlPlus.setOnClickListener(this)
        rlMinus.setOnClickListener(this)
        tvBack.setOnClickListener(this)
        tvCancel.setOnClickListener(this)
        tvCreateTrip.setOnClickListener(this)
        cbTripFree.setOnClickListener(this)
    }

    // step the value by one, kept within 1..95
    private fun setValue(editText: TextView, plusMinus: Boolean) {
        // An empty field counts as 1, so a plus step from empty would give 2.
        var count: Int = if (editText.text.toString().isEmpty())
            1
        else
            editText.text.toString().toInt()

        // At 95 a plus step leaves 95, and at 1 a minus step leaves 1.
        if (plusMinus) {
            if (count < 95)
                ++count
        } else {
            if (count > 1)
                --count
        }
        editText.setText(count.toString())
    }

    private fun setSpinner() {
        val paymentModes = ArrayList<String>()
        paymentModes.add("Partial Down Payment")
        paymentModes.add("Full Payment")
        // The order of paymentModes fixes the positions that the listener, setDataFromBack and
        // validateOk compare against 0.
        spinner.adapter = ArrayAdapter(requireActivity(), R.layout.spinner_item, R.id.tvCountryList, paymentModes)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 shows the percent row (rlGone). Any other position hides it.
                if (position == 0) {
                    paymentType = "Downpayment"
                    rlGone.visibility = View.VISIBLE
                } else {
                    paymentType = "Full"
                    rlGone.visibility = View.GONE
                }
            }
        }
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    // network call failed
    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
    }

    override fun apiSuccess(data: Data?) {
        if(isEdit){
            // Edit mode: receivers registered for "refreshCheckList" can reload, then the whole
            // activity closes.
            activity?.sendBroadcast(Intent("refreshCheckList"))
            activity?.finish()
        } else{
            val fragment = CheckListFragment()
            val bundle = Bundle()
            // The created trip's id from the response is handed to the checklist under the key
            // "id".
            bundle.putString("id", data?._id)
            fragment.arguments = bundle
            // The checklist is added over this fragment and pushed onto the back stack, so back
            // returns to this form.
            fragmentManager?.beginTransaction()
                ?.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_left_in, R.anim.slide_out_right)
                ?.add(R.id.frameLayout, fragment)
                ?.addToBackStack(null)
                ?.commit()
        }
    }

    /**
     * Copies the model's dates and destination into a Bundle under "startDate", "endDate" and
     * "location".
     */
    private fun getBundleData(): Bundle {
        val bundle = Bundle()
        bundle.putString("startDate", createTripModel.startDate)
        bundle.putString("endDate", createTripModel.endDate)
        bundle.putString("location", createTripModel.destination)
        return bundle
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvBack ->
                activity?.onBackPressed()
            R.id.tvCancel -> {
                activity?.finish()
                activity?.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_out_right)
            }
            R.id.rlPlus -> {
                // A blank percent field makes plus and minus do nothing, so setValue's empty-as-1
                // case is never reached from here.
                if (tvGuest.text.toString().trim().isNotEmpty())
                    setValue(tvGuest, true)
            }
            R.id.rlMinus -> {
                if (tvGuest.text.toString().trim().isNotEmpty())
                    setValue(tvGuest, false)
            }
            R.id.cbTripFree -> {
                if (cbTripFree.isChecked) {
                    llGone.visibility = View.GONE
                } else {
                    llGone.visibility = View.VISIBLE
                }
            }
            R.id.tvCreateTrip -> {
                if (validateOk()) {
                    // For a free trip only isFree is written. Price and payment mode keep whatever
                    // the "tripData" model already held.
                    if(cbTripFree.isChecked){
                        createTripModel.isFree = cbTripFree.isChecked
                    } else{
                        createTripModel.isFree = cbTripFree.isChecked
                        createTripModel.price = etPrice.text.toString().trim().toFloat()
                        // The percent is read even for "Full" payments, where validateOk skipped
                        // checking it, so a blank field sends none.
                        createTripModel.downPaymentPercent = tvGuest.text.toString().toIntOrNull()
                        createTripModel.paymentMode = paymentType
                    }
                    if(trip_id.isNotEmpty()){
                        createTripModel.tripId = trip_id
                    }
                    context?.let{
                        // With no active network nothing is sent and no message is shown.
                        if(it.isNetworkActive()){
                            presenter.apiCreateTrip(createTripModel)
                        }
                    }
                }
            }
        }
    }

    /**
     * A free trip always passes. Otherwise a price is required, and in down-payment mode (position
     * 0) the percent must be present and between 10 and 95. For example, "5" fails with
     * error_empty_per even though setValue can step down to 1, while "10" and "95" pass.
     */
    private fun validateOk(): Boolean {
        if (cbTripFree.isChecked) {
            return true
        } else if (etPrice.text.toString().trim().isEmpty()) {
            view?.showSnack(R.string.error_empty_price)
            return false
        } else if (spinner.selectedItemPosition == 0 && tvGuest.text.toString().trim().isEmpty()) {
            view?.showSnack(R.string.error_empty_guest)
            return false
        } else if (spinner.selectedItemPosition == 0 &&
            (tvGuest.text.toString().trim().toInt() > 95 || tvGuest.text.toString().trim().toInt() < 10)
        ) {
            view?.showSnack(R.string.error_empty_per)
            return false
        }
        return true
    }
}
