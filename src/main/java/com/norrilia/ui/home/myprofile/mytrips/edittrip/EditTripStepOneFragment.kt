/*
 * Lets the user edit an existing trip. The trip arrives as JSON under the "tripData" argument and
 * is parsed into TripData to fill the form. Dates, the visibility spinner and the privacy checkbox
 * are shown but disabled, so name, destination, group size and categories are what the user
 * changes. The presenter is attached before it requests categories, and its callbacks report
 * results back to this view. Save validates the form, sends a CreateTripBackend through
 * presenter.apiEditTrip and, on success, broadcasts a refresh and goes back. Next instead pushes
 * CreateTripStepTwoFragment with a bundle built from the same form.
 */
package com.norrilia.ui.home.myprofile.mytrips.edittrip

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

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
import com.norrilia.ui.home.createtrip.stepone.CreateTripStepOneContract
import com.norrilia.ui.home.createtrip.stepone.CreateTripStepOnePresenter
import com.norrilia.ui.home.createtrip.steptwo.CreateTripStepTwoFragment
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.compareDates
import com.norrilia.utils.displayApiError
import com.norrilia.utils.getDateFromFormat
import com.norrilia.utils.getFormatFromDate
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import kotlinx.android.synthetic.main.fragment_create_trip_step_one.*

import okhttp3.ResponseBody

class EditTripStepOneFragment : Fragment(), CreateTripStepOneContract.View, View.OnClickListener {

    /**
     * The presenter is attached in init and detached in onDestroyView, so its callbacks only reach
     * this fragment while the view exists.
     */
    private val presenter = CreateTripStepOnePresenter()
    private var loadingBox: LoadingDialog? = null
    /**
     * Request code shared by showPlacePicker and onActivityResult to recognise the picker result.
     */
    private val PLACE_AUTOCOMPLETE_REQUEST_CODE = 19
    /**
     * Tells onActivityResult whether a picked place should replace the destination; only the true
     * case is handled there.
     */
    private var isDestination = false
    /**
     * Coordinates are kept as strings because CreateTripBackend receives them in that form.
     */
    private var lat = ""
    private var lng = ""
    private var createTripModel=CreateTripBackend()
    /**
     * Mirrors the spinner position, 0 to 2, matching the three labels built in setSpinner.
     */
    private var travellerInfo = 0
    /**
     * Backing list shared by reference with CategoryAdapter, which toggles isSelected on these
     * items; getCatList reads those flags.
     */
    private val catList = ArrayList<DataItem>()
    /**
     * Raw backend date strings, kept unformatted beside the display text of the date views.
     */
    private var startDate = ""
    private var endDate = ""
    private var publishDate = ""
    private var data: TripData? = null
    /**
     * Identifies the trip being edited; copied into every model sent to the presenter or to step
     * two.
     */
    private var tripId = ""
    private var flag = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_trip_step_one, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init(view)
        clickEvents()
        setSpinner()
        if (view.context.isNetworkActive()) {
            presenter.apiGetCategories()
        }
        setDataFromBack()
    }

    /**
     * Fills the visibility spinner with three fixed labels; a selected position is copied into
     * travellerInfo, so position 2 ("Public") gives 2.
     */
    private fun setSpinner() {
        val catList = ArrayList<String>()
        catList.add("Fellow Travelers")
        catList.add("Private")
        catList.add("Public")

        val aa = ArrayAdapter<String>(activity, R.layout.spinner_item, R.id.tvSpinner, catList)
        spinner.adapter = aa

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                when (position) {
                    0 -> travellerInfo = 0
                    1 -> travellerInfo = 1
                    2 -> travellerInfo = 2
                }
            }
        }
    }

    /**
     * Copies the trip passed in arguments into the form fields and state fields.
     */
    private fun setDataFromBack() {
        val gson = Gson()
        this.data = gson.fromJson(arguments?.getString("tripData"), TripData::class.java)
        this.tripId = data?._id!!
        etName.setText(data?.title)
        tvDestination.text = data?.destination
        // Coordinates are read as index 1 for latitude and index 0 for longitude, i.e. stored
        // longitude first.
        lat = data?.locationLongLat?.coordinates?.get(1).toString()
        lng = data?.locationLongLat?.coordinates?.get(0).toString()

        // Backend dates are parsed with AppConstants.DATE_FORMAT_BACKEND and shown as "MMMM dd,
        // yyyy", the same pattern validateOk later compares.
        tvFromDate.text =
            data?.startDate!!.getDateFromFormat(AppConstants.DATE_FORMAT_BACKEND)
                .getFormatFromDate("MMMM dd, yyyy")
        tvToDate.text =
            data?.endDate!!.getDateFromFormat(AppConstants.DATE_FORMAT_BACKEND).getFormatFromDate("MMMM dd, yyyy")

        tvPublishDate.text = data?.publishDate!!.getDateFromFormat(AppConstants.DATE_FORMAT_BACKEND).getFormatFromDate("MMMM dd, yyyy")

        tvGuest.setText(data?.groupSize)
        // travellersInfo is a string index; setSelection also fires the spinner listener, which
        // updates travellerInfo.
        spinner.setSelection(data?.travellersInfo!!.toInt())
        startDate = data?.startDate!!
        endDate = data?.endDate!!
        publishDate = data?.publishDate!!
        // Checked only when isPrivate is exactly true, so a null value leaves the box unchecked.
        cbAll.isChecked = data?.isPrivate == true
    }

    /**
     * Disables the fields that cannot change during this edit and registers this fragment as the
     * click handler for the rest.
     */
    private fun clickEvents() {
        tvPublishDate.setEnabled(false)
        tvFromDate.setEnabled(false)
        tvToDate.setEnabled(false)
        spinner.setEnabled(false)
        cbAll.setEnabled(false)


        rlMinus.setOnClickListener(this)
        rlPlus.setOnClickListener(this)
        tvSave.setOnClickListener(this)
        tvCancel.setOnClickListener(this)
        tvDestination.setOnClickListener(this)
        tvNext.setOnClickListener(this)
    }

    private fun init(view: View) {
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    /**
     * Opens the place picker; if Play Services is missing or needs repair, the exception is only
     * printed and no picker appears.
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

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvDestination -> {
                isDestination = true
                showPlacePicker()
            }

            // The model is rebuilt from scratch on each save, carrying coordinates, name,
            // destination, selected category names, group size, privacy flag and trip id.
            R.id.tvSave -> {
                if (validateOk()) {
                    if (tvSave.context.isNetworkActive()) {

                        createTripModel = CreateTripBackend()
                        createTripModel.latitude = lat
                        createTripModel.longitude = lng
                        createTripModel.title = etName.text.toString().trim()
                        createTripModel.destination = tvDestination.text.toString().trim()
                        createTripModel.category = getCatList()
                        createTripModel.groupSize = tvGuest.text.toString().toInt()
                        createTripModel.isPrivate = cbAll.isChecked
                        createTripModel.tripId = tripId
                        presenter.apiEditTrip(createTripModel)
                    } else {
                        view?.showSnack(R.string.network_error)
                    }
                }
            }
            R.id.tvCancel -> {
                activity?.onBackPressed()
            }

            R.id.tvPlacesIncluded -> {
                isDestination = false
                showPlacePicker()
            }
            // Both counter buttons act only when the guest field has text, so setValue always gets
            // a number to parse.
            R.id.rlMinus -> {
                if (tvGuest.text.length > 0) {
                    setValue(tvGuest, false)
                }
            }
            R.id.rlPlus -> {
                if (tvGuest.text.length > 0) {
                    setValue(tvGuest, true)
                }
            }

            // The step-two fragment is added on top of this one and put on the back stack, so Back
            // returns to this form.
            R.id.tvNext -> {
                if (validateOk()) {
                    val frag = CreateTripStepTwoFragment()
                    frag.arguments = getBundle()
                    fragmentManager?.beginTransaction()?.setCustomAnimations(
                        R.anim.slide_in,
                        R.anim.slide_out,
                        R.anim.slide_left_in,
                        R.anim.slide_out_right
                    )
                        ?.add(R.id.frameLayout, frag)?.addToBackStack(null)?.commit()
                }
            }

            else -> {
            }
        }
    }

    /**
     * Steps the number in the field up or down, never going below 1. Example: "3" with plus
     * becomes "4"; "1" with minus stays "1"; an empty field counts as 0, so plus gives "1".
     */
    private fun setValue(editText: TextView, plusMinus: Boolean) {
        var number: Int = if (editText.text.toString().isEmpty()) {
            0
        } else {
            editText.text.toString().toInt()
        }
        if (plusMinus) {
            number++
        } else {
            if (number > 1) {
                number--
            }
        }

        editText.setText(number.toString())
    }

    /**
     * Checks run in order and stop at the first failure, which shows a snackbar: name,
     * destination, date order, at least one category, then a group size that is not empty and not
     * "0".
     */
    private fun validateOk(): Boolean {
        val destinationName = etName.text.toString()

        if (destinationName.trim().isEmpty()) {
            view?.showSnack(R.string.error_empty_name_trip)
            etName.requestFocus()
            return false
        }


        val destination = tvDestination.text.toString()
        if (destination.trim().isEmpty()) {
            view?.showSnack(R.string.error_empty_destination)
            return false
        }

        val fromDate = tvFromDate.text.toString().trim()
        val toDate = tvToDate.text.toString().trim()

        // The displayed dates are compared with the pattern used to format them in
        // setDataFromBack.
        if (!etName.compareDates(fromDate, toDate, "MMMM dd, yyyy")) {
            view?.showSnack(R.string.error_trip_dates)
            return false
        }
        if (getCatList().isEmpty()) {
            view?.showSnack(getString(R.string.error_category))
            return false
        }

        if (tvGuest.text.isEmpty() || tvGuest.text.toString() == "0") {
            view?.showSnack(getString(R.string.error_group_size))
            return false
        }
        return true
    }

    /**
     * Collects the names of categories flagged as selected in the adapter; a null name is added as
     * an empty string.
     */
    private fun getCatList(): ArrayList<String> {
        val cat = ArrayList<String>()
        for (i in 0 until catList.size) {
            if (catList[i].isSelected) {
                val name = catList[i].name ?: ""
                cat.add(name)
            }
        }
        return cat
    }

    /**
     * Builds the step-two arguments: the edited form as "tripData", the original argument JSON
     * unchanged as "tripSavedData", the parsed trip re-serialised as "isEdit", and the flag
     * "isEditFromPublish".
     */
    private fun getBundle():Bundle{
        val createTripModel = CreateTripBackend()
        createTripModel.latitude = lat
        createTripModel.longitude = lng
        createTripModel.title = etName.text.toString().trim()
        createTripModel.groupSize = tvGuest.text.toString().toInt()
        createTripModel.destination = tvDestination.text.toString().trim()
        createTripModel.category = getCatList()
        createTripModel.tripId = tripId

        val args = Bundle()
        args.putString("tripData", Gson().toJson(createTripModel))
        args.putString("tripSavedData", arguments?.getString("tripData"))
        args.putString("isEdit", Gson().toJson(data))
        args.putBoolean("isEditFromPublish", true)
        return args
    }

    /**
     * The presenter toggles the loading dialog around its requests.
     */
    override fun showLoader(isLoading: Boolean) {
        loadingBox?.isLoading = isLoading
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
    }

    override fun apiSuccessImage(data: UploadImageResult?) {
    }

    private fun setCatAdapter() {
        rvCategory.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        rvCategory.adapter = CategoryAdapter(activity, catList, "1")
    }

    /**
     * The adapter is created before the list is refilled; because it holds catList by reference,
     * the new items show once it is notified.
     */
    override fun apiSuccessCat(data: List<DataItem>?) {
        setCatAdapter()
        catList.clear()
        catList.addAll(data.orEmpty())

        // Marks a category as selected when its name equals one of the trip's category names.
        // Example: trip categories ["Hiking"] against a list with "Hiking" and "Food" select only
        // "Hiking". If categories arrive while data is still null, nothing is preselected.
        if (this.data != null) {
            for (j in 0 until catList.size) {
                for (i in this.data?.category?.indices!!) {

                    val name = catList[j].name
                    if (name.equals(this.data?.category!![i])) {
                        catList[j].isSelected = true
                    }
                }
            }
            rvCategory.adapter.notifyDataSetChanged()
        }
        if (!PrefsManager.get().getBoolean(AppConstants.STRIPE_STATUS, false)) {
        }
    }

    override fun apiSuccessCreate(data: Data?) {

    }

    /**
     * Besides the toast, the "refreshTrips" local broadcast lets receivers in this app reload
     * their trip lists before the screen closes.
     */
    override fun apiSuccessEdit(data: Data?) {
        Toast.makeText(
            context,
            getString(R.string.msg_updated),
            Toast.LENGTH_SHORT
        ).show()
        LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent("refreshTrips"))
        activity?.onBackPressed()
    }

    /**
     * Only a successful picker result changes anything: the place's coordinates and name replace
     * the destination fields.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
                val place = PlaceAutocomplete.getPlace(activity!!, data)
                if (isDestination) {
                    lat = place.latLng.latitude.toString()
                    lng = place.latLng.longitude.toString()
                    tvDestination.text = place.name.toString()
                }
            }
        }
    }

}
