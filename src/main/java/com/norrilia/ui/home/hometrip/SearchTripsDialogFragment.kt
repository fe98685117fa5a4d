/*
 * Collects trip search filters (keyword, destination, date range and guest count) in a dialog and
 * saves them to TakeOffApp so later searches can use them. On view creation it attaches the
 * presenter, requests trending locations when online, wires the click handlers, builds the popular
 * list and then restores any applied filter. Presenter callbacks append to the locations list that
 * the PopularAdapter displays. Tapping an item, or returning from the place picker, sets
 * tvDestination. The tick button copies every field into TakeOffApp.retainFilter and sets
 * filterIsApplied before dismissing, while myCalendar and flag link the shared date picker to the
 * label it writes.
 */
package com.norrilia.ui.home.hometrip

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.DatePicker
import android.widget.TextView

import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.android.gms.maps.model.LatLng
import com.norrilia.R
import com.norrilia.model.PlacePojo
import com.norrilia.model.RetainFilterData
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.PopularAdapter
import com.norrilia.utils.TakeOffApp
import com.norrilia.utils.compareDates
import com.norrilia.utils.displayApiError
import com.norrilia.utils.getFormatFromDate
import com.norrilia.utils.hideKeyboard
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.dilog_fragment_search_trips.*

import okhttp3.ResponseBody

class SearchTripsDialogFragment : DialogFragment(), View.OnClickListener, SearchTripsContract.View {


    /**
     * Attached in init and detached in onDestroy, so presenter callbacks only reach this fragment
     * between those two points.
     */
    private val presenter = SearchTripsPresenter()
    /**
     * Set only from TakeOffApp.retainFilter when a filter is applied; apiSuccess reads its
     * destination to preselect a popular location, and while it is null nothing is preselected.
     */
    private var filterDatapojo: RetainFilterData? = null
    private var loadingBox: LoadingDialog? = null
    /**
     * Created in onViewCreated; the date picker opens on its current value and the listener writes
     * the chosen date back, so a reopened picker starts at the last picked date.
     */
    private var myCalendar: Calendar? = null
    /**
     * Matched in onActivityResult against the request started by showPlacePicker.
     */
    private val PLACE_AUTOCOMPLETE_REQUEST_CODE = 19
    /**
     * The same list instance is handed to PopularAdapter, so it is changed in place and followed
     * by notifyDataSetChanged rather than replaced.
     */
    private val locations = ArrayList<PlacePojo>()
    // true while the start date is being picked, false for the end date
    private var flag: Boolean = false
    /**
     * Optional external listener; onDismiss forwards to it after the fragment's own dismissal
     * handling.
     */
    private var onDismissListener: DialogInterface.OnDismissListener? = null

    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
        this.onDismissListener = onDismissListener

    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        onDismissListener?.let { onDismissListener?.onDismiss(dialog) }
    }


    override fun showLoader(isLoading: Boolean) {
        loadingBox?.isLoading = isLoading
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }


    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
    }

    /**
     * Returns early if the fragment is no longer added, because the synthetic view lookups below
     * would otherwise fail. Each name is appended as a PlacePojo, and the one equal to the
     * retained destination is marked selected.
     */
    override fun apiSuccess(data: List<String>?) {
        if (!isAdded || context == null) return
        if (data != null) {
            for (i in 0 until data.size) {
                val popularLocation = PlacePojo()
                popularLocation.locationText = data[i]

                if (data[i] == filterDatapojo?.destination)
                    popularLocation.isSelect = true
                locations.add(popularLocation)

            }
            this.rvPopular.adapter.notifyDataSetChanged()

        }

    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dilog_fragment_search_trips, container, false)
    }


    /**
     * Order matters: myCalendar must exist before any date picker opens, and
     * setPopularRecyclerView must run before retainfilters, because clearSelection uses
     * rvPopular's adapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        myCalendar = Calendar.getInstance()
        init(view)
        clickEvents()
        setPopularRecyclerView()
        retainfilters()

    }

    private fun init(view: View) {
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        if (view.context.isNetworkActive()) presenter.apiTrendingLocations()
    }

    /**
     * With a filter applied, the saved fields are copied into the views. Otherwise the views are
     * filled from a new RetainFilterData with its default values, and every popular item is
     * deselected.
     */
    private fun retainfilters() {
        if (TakeOffApp.filterIsApplied) {

            filterDatapojo = TakeOffApp.retainFilter

            etSearch.setText(filterDatapojo?.keyword)
            tvDestination.setText(filterDatapojo?.destination)
            tvFromDate.setText(filterDatapojo?.startDate)
            tvToDate.setText(filterDatapojo?.endDate)
            tvGuest.setText(filterDatapojo?.groupSize)


        } else {

            var filterDatapojo = RetainFilterData()

            etSearch.setText(filterDatapojo?.keyword)
            tvDestination.setText(filterDatapojo?.destination)
            tvFromDate.setText(filterDatapojo?.startDate)
            tvToDate.setText(filterDatapojo?.endDate)
            tvGuest.setText(filterDatapojo?.groupSize)
            clearSelection()


        }

    }

    private fun clearSelection() {
        for (i in 0 until locations.size) {
            locations[i].isSelect = false
        }
        this.rvPopular.adapter.notifyDataSetChanged()
    }

    /**
     * Passes both trimmed labels to compareDates with the same pattern that updateLabel writes.
     * When the check fails, a snackbar is shown and false is returned.
     */
    private fun validateOk(): Boolean {
        var validDate = true
        if (!tvFromDate.compareDates(tvFromDate.text.toString().trim(), tvToDate.text.toString().trim(), "MMMM dd, yyyy")) {
            validDate = false
            view?.showSnack(R.string.error_trip_dates)
        }

        return validDate
    }


    private fun setPopularRecyclerView() {
        // Vertical scrolling of the list itself is turned off.
        rvPopular.layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        // A click only writes the item's text into tvDestination; the shared locations list is
        // passed so later notifies refresh it.
        rvPopular.adapter = PopularAdapter(context, locations, object : PopularAdapter.OnItemClickListener {
            override fun onItemClick(item: PlacePojo) {
                tvDestination.text = item.locationText
            }
        })
    }


    /**
     * Builds a title-less dialog with the DialogAnimation style and throws if the fragment has no
     * activity or the dialog has no window.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw NullPointerException()
        val dialog = Dialog(activity, R.style.DialogAnimation)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val window = dialog.window ?: throw NullPointerException()

        window.attributes.windowAnimations = R.style.DialogAnimation
        return dialog
    }

    private fun clickEvents() {
        ivCancel.setOnClickListener(this)
        tvClear.setOnClickListener(this)
        ivTick.setOnClickListener(this)
        tvDestination.setOnClickListener(this)
        tvToDate.setOnClickListener(this)
        tvFromDate.setOnClickListener(this)
        rlPlus.setOnClickListener(this)
        rlMinus.setOnClickListener(this)
        tvReset.setOnClickListener(this)
        tvReset.setOnClickListener(this)

    }


    /**
     * Stores the picked day in myCalendar, then updateLabel decides which field receives it.
     */
    private var date: DatePickerDialog.OnDateSetListener =
        DatePickerDialog.OnDateSetListener { _: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int ->
            myCalendar?.set(Calendar.YEAR, year)
            myCalendar?.set(Calendar.MONTH, monthOfYear)
            myCalendar?.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateLabel()

        }


    /**
     * flag is true for the start date and false for the end date; the pattern gives the full month
     * name, a two-digit day and a four-digit year.
     */
    private fun updateLabel() {


        if (flag) {
            tvFromDate.text = myCalendar?.time!!.getFormatFromDate("MMMM dd, yyyy")
        } else {
            tvToDate.text = myCalendar?.time!!.getFormatFromDate("MMMM dd, yyyy")
        }
    }

    private fun showDatePicker() {
        val context = view?.context
        DatePickerDialog(
            context,
            date,
            myCalendar!!.get(Calendar.YEAR),
            myCalendar!!.get(Calendar.MONTH),
            myCalendar!!.get(Calendar.DAY_OF_MONTH)
        ).apply {

            // The minimum is one second before now, so today stays selectable while earlier days
            // are blocked.
            datePicker.minDate = System.currentTimeMillis() - 1000

        }.show()
    }

    /**
     * If Play services are missing or need repair, the exception is printed and no picker opens.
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

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivCancel -> {
                view?.hideKeyboard(context!!)
                dialog.dismiss()
            }
            R.id.tvClear -> etSearch.setText("")

            // The date order is validated only when both dates are filled. With an empty start
            // date, or a start date and an empty end date, the filters are saved without any
            // check. An invalid range keeps the dialog open with the snackbar shown.
            R.id.ivTick -> {
                if (tvFromDate.text.toString().length > 0) {
                    if (tvToDate.text.toString().length > 0) {
                        if (validateOk()) {
                            setFilters()
                            dialog.dismiss()
                        }
                    } else {
                        setFilters()
                        dialog.dismiss()

                    }
                } else {
                    setFilters()
                    dialog.dismiss()
                }
                view?.hideKeyboard(context!!)
            }
            // Clearing the flag makes retainfilters take its default branch;
            // TakeOffApp.retainFilter itself is left untouched.
            R.id.tvReset -> {
                TakeOffApp.filterIsApplied = false
                retainfilters()
            }
            R.id.tvDestination -> {
                showPlacePicker()
            }
            // Setting flag after opening the picker is fine, since the listener only runs once the
            // user confirms a date.
            R.id.tvFromDate -> {
                showDatePicker()
                flag = true
            }
            R.id.tvToDate -> {
                showDatePicker()
                flag = false
            }

            R.id.rlMinus -> setValue(tvGuest, false)
            R.id.rlPlus -> setValue(tvGuest, true)
        }


    }


    /**
     * Saves each label's text as a string, including empty ones, and marks the filter as applied.
     */
    private fun setFilters() {
        val retainData = RetainFilterData()
        retainData.apply {
            groupSize = tvGuest.text.toString()
            keyword = etSearch.text.toString()
            startDate = tvFromDate.text.toString()
            endDate = tvToDate.text.toString()
            destination = tvDestination.text.toString()
        }
        TakeOffApp.filterIsApplied = true
        TakeOffApp.retainFilter = retainData

    }

    /**
     * Empty text counts as 0; plus adds one, and minus subtracts one only above zero. For example,
     * "2" becomes "1", while "0" stays "0".
     */
    private fun setValue(editText: TextView, plusMinus: Boolean) {
        var count: Int = if (editText.text.toString().isEmpty()) {
            0
        } else {
            editText.text.toString().toInt()
        }

        if (plusMinus)
            count += 1
        else {
            if (count > 0)
                count -= 1
        }
        editText.text = count.toString()

    }


    /**
     * Returns the locality of the first geocoder match, or "" when there is no match, no locality
     * or no geocoding service (offline). The lookup runs on the calling thread.
     */
    private fun getCityName(latLng: LatLng): String {
        var city = ""
        val geo = Geocoder(context, Locale.getDefault())
        val addresses: List<Address>

        // Asks for at most one match. A null result or an IOException, for example when no
        // geocoding service is available, yields an empty list.
        addresses = try { geo.getFromLocation(latLng.latitude, latLng.longitude, 1).orEmpty() } catch (e: IOException) { emptyList() }
        if (addresses.isNotEmpty()) {
            city = addresses[0].locality ?: ""
        }


        return city
    }

    /**
     * Handles only successful results carrying this fragment's request code. Any popular selection
     * is cleared, since the destination now comes from the picked place's city.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
                val place = PlaceAutocomplete.getPlace(activity ?: throw NullPointerException(), data)
                clearSelection()
                tvDestination.text = getCityName(place.latLng)

            }


        }
    }


}
