/*
 * Collects the step-one trip fields into fragment state, then either saves them or passes them to
 * step two. The presenter is attached in onViewCreated and detached in onDestroy, and its results
 * come back through the contract callbacks further down. The picked place, the dates and the
 * spinner choice are kept in fields as well as in the views, because the backend wants coordinates
 * and UTC date strings that the text views never show. Save and Next both run validateOk first,
 * and getModel depends on that because it parses the group size as an Int.
 */
package com.norrilia.ui.home.createtrip.stepone

import android.app.Activity.RESULT_OK
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.category.DataItem
import com.norrilia.model.createtrip.CreateTripBackend
import com.norrilia.model.createtriresponse.Data
import com.norrilia.model.tripdetail.TripData
import com.norrilia.model.uploadimage.UploadImageResult
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.CategoryAdapter
import com.norrilia.ui.home.createtrip.checklist.CheckListFragment
import com.norrilia.ui.home.createtrip.steptwo.CreateTripStepTwoFragment
import com.norrilia.utils.AppConstants
import com.norrilia.utils.compareDates
import com.norrilia.utils.displayApiError
import com.norrilia.utils.getDateFromFormat
import com.norrilia.utils.getFormatFromDate
import com.norrilia.utils.getFormatFromDateUTC
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import java.util.Calendar

import kotlinx.android.synthetic.main.fragment_create_trip_step_one.*

import okhttp3.ResponseBody

/**
 * First step of creating a trip: name, destination, dates, travellers, privacy, group size and
 * categories. Opened from the checklist, the "tripData" argument holds the saved trip (and "id" its
 * id), and the form starts filled with it.
 */
class CreateTripStepOneFragment : Fragment(), CreateTripStepOneContract.View, View.OnClickListener {

    private val presenter = CreateTripStepOnePresenter()
    private var loadingBox: LoadingDialog? = null
    /**
     * Request code for the place picker. onActivityResult only reads a result that carries this
     * code.
     */
    private val PLACE_AUTOCOMPLETE_REQUEST_CODE = 19
    /**
     * Latitude and longitude are sent as strings. They stay empty until a place is picked or a
     * saved trip is loaded, and getModel sends them unchanged.
     */
    private var lat = ""
    private var lng = ""
    /**
     * Spinner position, from 0 to 2, in the order of the list built in setSpinner.
     */
    private var travellerInfo = 0
    /**
     * The same list instance is handed to CategoryAdapter in setCatAdapter, so refilling it in
     * apiSuccessCat and calling notify is enough to refresh the row. getCatList reads the
     * adapter's isSelected flags from it.
     */
    private val catList = ArrayList<DataItem>()
    /**
     * The three dates in the backend format; the text views show them as "MMMM dd, yyyy".
     */
    private var startDate = ""
    private var endDate = ""
    private var publishDate = ""
    /**
     * The saved trip when opened from the checklist, null for a new trip.
     */
    private var data: TripData? = null
    /**
     * One calendar serves all three pickers, so each picker opens on the last day picked in any of
     * them. It is not set from a saved trip's dates.
     */
    private var myCalendar: Calendar = Calendar.getInstance()
    /**
     * The date field the open date picker writes into.
     */
    private var dateField: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_trip_step_one, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        clickEvents()
        setSpinner()
        // The adapter has to be set before the category request, because apiSuccessCat only
        // refills catList and notifies rvCategory.adapter.
        setCatAdapter()
        if (view.context.isNetworkActive()) {
            presenter.apiGetCategories()
        }
        // setDataFromBack sets data, and apiSuccessCat reads data to preselect the saved
        // categories.
        if (arguments?.containsKey("tripData") == true) {
            setDataFromBack()
        }
    }

    private fun setSpinner() {
        val list = ArrayList<String>()
        list.add("Fellow Travelers")
        list.add("Private")
        list.add("Public")
        spinner.adapter = ArrayAdapter<String>(requireContext(), R.layout.spinner_item, R.id.tvSpinner, list)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position is the travellersInfo value sent to the backend.
                travellerInfo = position
            }
        }
    }

    private fun setDataFromBack() {
        data = Gson().fromJson(arguments?.getString("tripData"), TripData::class.java)
        etName.setText(data?.title)
        tvDestination.text = data?.destination
        // Coordinates are stored longitude first, then latitude.
        data?.locationLongLat?.coordinates?.let {
            lat = it[1].toString()
            lng = it[0].toString()
        }
        startDate = data?.startDate ?: ""
        endDate = data?.endDate ?: ""
        publishDate = data?.publishDate ?: ""
        tvFromDate.text = displayDate(startDate)
        tvToDate.text = displayDate(endDate)
        tvPublishDate.text = displayDate(publishDate)
        tvGuest.text = data?.groupSize
        // travellersInfo holds the spinner index as a string. For example, "2" selects "Public".
        data?.travellersInfo?.let { spinner.setSelection(it.toInt()) }
        cbAll.isChecked = data?.isPrivate == true
    }

    /**
     * An empty backend date stays empty, so validateOk still treats that field as missing.
     */
    private fun displayDate(backendDate: String): String =
            if (backendDate.isEmpty()) "" else backendDate.getDateFromFormat(AppConstants.DATE_FORMAT_BACKEND).getFormatFromDate("MMMM dd, yyyy")

    private fun clickEvents() {
        rlMinus.setOnClickListener(this)
        rlPlus.setOnClickListener(this)
        tvSave.setOnClickListener(this)
        tvCancel.setOnClickListener(this)
        tvDestination.setOnClickListener(this)
        tvFromDate.setOnClickListener(this)
        tvToDate.setOnClickListener(this)
        tvPublishDate.setOnClickListener(this)
        tvNext.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvDestination -> showPlacePicker()
            R.id.tvFromDate -> showDatePicker(tvFromDate)
            R.id.tvToDate -> showDatePicker(tvToDate)
            R.id.tvPublishDate -> showDatePicker(tvPublishDate)
            R.id.rlMinus -> setValue(tvGuest, false)
            R.id.rlPlus -> setValue(tvGuest, true)
            R.id.tvCancel -> activity?.onBackPressed()
            // Save validates, checks the network, then sends the model. A successful response
            // arrives in apiSuccessCreate.
            R.id.tvSave -> {
                if (validateOk()) {
                    if (tvSave.context.isNetworkActive()) {
                        presenter.apiCreateTrip(getModel())
                    } else {
                        view?.showSnack(R.string.network_error)
                    }
                }
            }
            // Next does not check the network or call the presenter. The model only travels to
            // step two through getBundle.
            R.id.tvNext -> {
                if (validateOk()) {
                    val frag = CreateTripStepTwoFragment()
                    frag.arguments = getBundle()
                    // Step two goes on top of this screen, so Back returns here with the values
                    // entered.
                    fragmentManager?.beginTransaction()?.setCustomAnimations(
                            R.anim.slide_in,
                            R.anim.slide_out,
                            R.anim.slide_left_in,
                            R.anim.slide_out_right
                    )?.add(R.id.frameLayout, frag)?.addToBackStack(null)?.commit()
                }
            }
        }
    }

    /**
     * If Play services are missing or need repair, the exception is printed and no picker opens.
     * Otherwise the chosen place arrives in onActivityResult.
     */
    private fun showPlacePicker() {
        val builder = PlacePicker.IntentBuilder()
        try {
            startActivityForResult(builder.build(activity!!), PLACE_AUTOCOMPLETE_REQUEST_CODE)
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        }
    }

    private fun showDatePicker(field: TextView) {
        // Set before the dialog opens so that updateLabel knows which text view and which backend
        // field the chosen day belongs to.
        dateField = field
        val dialog = DatePickerDialog(requireContext(), DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, month)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateLabel()
        }, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH))
        // Days before today cannot be picked. Today is still allowed because minDate is slightly
        // earlier than now.
        dialog.datePicker.minDate = System.currentTimeMillis() - 1000
        dialog.show()
    }

    private fun updateLabel() {
        // The same instant is formatted twice: in local time for display and in UTC for the
        // backend. The time of day comes from myCalendar, not midnight.
        val shown = myCalendar.time.getFormatFromDate("MMMM dd, yyyy")
        val backend = myCalendar.time.getFormatFromDateUTC(AppConstants.DATE_FORMAT_BACKEND)
        dateField?.text = shown
        // The backend value goes into the field whose view opened the picker. A picker opened on
        // any other view would update only the text.
        when (dateField?.id) {
            R.id.tvFromDate -> startDate = backend
            R.id.tvToDate -> endDate = backend
            R.id.tvPublishDate -> publishDate = backend
        }
    }

    private fun setValue(textView: TextView, plusMinus: Boolean) {
        // An empty field counts as 0. For example, Plus on an empty field shows 1, Minus at 3
        // shows 2, and Minus at 1 or 0 leaves the value unchanged.
        var number: Int = if (textView.text.toString().isEmpty()) 0 else textView.text.toString().toInt()
        if (plusMinus) {
            number++
        } else if (number > 1) {
            // The group size never drops below one.
            number--
        }
        textView.text = number.toString()
    }

    /**
     * Checks run in order (name, destination, dates, categories, group size). Only the first
     * failure shows a snack.
     */
    private fun validateOk(): Boolean {
        if (etName.text.toString().trim().isEmpty()) {
            view?.showSnack(R.string.error_empty_name_trip)
            etName.requestFocus()
            return false
        }
        if (tvDestination.text.toString().trim().isEmpty()) {
            view?.showSnack(R.string.error_empty_destination)
            return false
        }
        val fromDate = tvFromDate.text.toString().trim()
        val toDate = tvToDate.text.toString().trim()
        // Dates are compared on the displayed "MMMM dd, yyyy" texts, not on the backend strings.
        // The publish date is only checked for being non-empty.
        if (fromDate.isEmpty() || toDate.isEmpty() || tvPublishDate.text.toString().trim().isEmpty()
                || !etName.compareDates(fromDate, toDate, "MMMM dd, yyyy")) {
            view?.showSnack(R.string.error_trip_dates)
            return false
        }
        if (getCatList().isEmpty()) {
            view?.showSnack(getString(R.string.error_category))
            return false
        }
        // Rejecting "0" and empty here is what allows getModel to call toInt on this text.
        if (tvGuest.text.isEmpty() || tvGuest.text.toString() == "0") {
            view?.showSnack(getString(R.string.error_group_size))
            return false
        }
        return true
    }

    /**
     * Returns the names of the selected categories in list order. A selected item with a null name
     * is added as an empty string.
     */
    private fun getCatList(): ArrayList<String> {
        val cat = ArrayList<String>()
        for (item in catList) {
            if (item.isSelected) {
                cat.add(item.name ?: "")
            }
        }
        return cat
    }

    /**
     * The trip as entered on this screen. Opened from the checklist it carries the trip id, so
     * saving updates that trip instead of adding a new one.
     */
    private fun getModel(): CreateTripBackend {
        val createTripModel = CreateTripBackend()
        createTripModel.latitude = lat
        createTripModel.longitude = lng
        createTripModel.title = etName.text.toString().trim()
        createTripModel.destination = tvDestination.text.toString().trim()
        createTripModel.startDate = startDate
        createTripModel.endDate = endDate
        createTripModel.publishDate = publishDate
        createTripModel.travellersInfo = travellerInfo.toString()
        createTripModel.isPrivate = cbAll.isChecked
        createTripModel.groupSize = tvGuest.text.toString().toInt()
        createTripModel.category = getCatList()
        // Null for a new trip.
        createTripModel.tripId = data?._id
        return createTripModel
    }

    /**
     * Step two gets the entered values under "tripData". Opened from the checklist it also gets
     * the saved trip under "tripSavedData" and "isEdit", so it starts filled and saving returns to
     * the checklist.
     */
    private fun getBundle(): Bundle {
        val args = Bundle()
        args.putString("tripData", Gson().toJson(getModel()))
        if (data != null) {
            // "tripSavedData" is the argument string exactly as received, while "isEdit" is data
            // serialised again by Gson.
            args.putString("tripSavedData", arguments?.getString("tripData"))
            args.putString("isEdit", Gson().toJson(data))
        }
        return args
    }

    private fun setCatAdapter() {
        rvCategory.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        rvCategory.adapter = CategoryAdapter(activity, catList, "1")
    }

    /**
     * Replaces the whole list in place. When a saved trip exists, each category's selection is
     * reset to whether its name exactly matches one of the saved names, so categories not in the
     * saved trip end up unselected.
     */
    override fun apiSuccessCat(data: List<DataItem>?) {
        catList.clear()
        data?.let { catList.addAll(it) }
        // The saved trip's categories start selected.
        this.data?.category?.let { saved ->
            catList.forEach { item -> item.isSelected = saved.any { it == item.name } }
        }
        rvCategory.adapter?.notifyDataSetChanged()
    }

    /**
     * From the checklist the checklist is told to reload and this screen closes. For a new trip
     * the checklist of the trip just created opens on top.
     */
    override fun apiSuccessCreate(data: Data?) {
        // this.data is the saved trip and decides the branch. The parameter data is the backend
        // response, whose _id is used for the new trip's checklist.
        if (this.data != null) {
            activity?.sendBroadcast(Intent("refreshCheckList"))
            activity?.finish()
        } else {
            fragmentManager?.beginTransaction()
                    ?.setCustomAnimations(
                            R.anim.slide_in, R.anim.slide_out,
                            R.anim.slide_left_in, R.anim.slide_out_right
                    )
                    ?.add(R.id.frameLayout, CheckListFragment().apply {
                        arguments = Bundle().apply {
                            putString("id", data?._id)
                        }
                    })
                    ?.addToBackStack(null)
                    ?.commit()
        }
    }

    override fun apiSuccessEdit(data: Data?) {
    }

    override fun apiSuccessImage(data: UploadImageResult?) {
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a result with another request code leaves the destination and
        // coordinates unchanged.
        if (resultCode == RESULT_OK && requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            val place = PlaceAutocomplete.getPlace(activity!!, data)
            lat = place.latLng.latitude.toString()
            lng = place.latLng.longitude.toString()
            tvDestination.text = place.name.toString()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detached here rather than in onDestroyView.
        presenter.detachView()
    }
}
