/*
 * Shows a full-screen hotel search filter with destination, from-date and to-date fields, plus a
 * list of trending locations fetched through SearchTripsPresenter. Setup in onViewCreated runs in
 * a fixed order: it prepares the views and presenter, wires the clicks, binds the list, then
 * restores any applied filter from TakeOffApp. Confirming writes the fields into
 * TakeOffApp.retainFilterHotel and sets filterIsAppliedHotel, while resetting clears that flag.
 * Both actions announce the change with a "hotelFilter" broadcast. Both date fields share one
 * Calendar and one listener, and flag decides which field a picked date fills.
 */
package com.norrilia.ui.home.createtrip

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
import com.norrilia.ui.home.createtrip.pickhotels.SearchHotelActivity
import com.norrilia.ui.home.hometrip.SearchTripsContract
import com.norrilia.ui.home.hometrip.SearchTripsPresenter
import com.norrilia.utils.TakeOffApp
import com.norrilia.utils.compareDates
import com.norrilia.utils.displayApiError
import com.norrilia.utils.getFormatFromDate
import com.norrilia.utils.hideKeyboard
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.dialog_fragment_search_filter.*
import okhttp3.ResponseBody

class SearchFilterDialogFragment : DialogFragment(), View.OnClickListener, SearchTripsContract.View {
    private var onDismissListener: DialogInterface.OnDismissListener? = null
    /**
     * Request code for the picker launched in showPlacePicker and checked again in
     * onActivityResult.
     */
    private val PLACE_AUTOCOMPLETE_REQUEST_CODE = 19
    private val presenter = SearchTripsPresenter()
    /**
     * Backs the popular-locations adapter. apiSuccess appends to it and clearSelection resets its
     * flags, so this same list instance must stay bound to rvPopular.
     */
    private val locations = ArrayList<PlacePojo>()
    private var loadingBox: LoadingDialog? = null
    /**
     * Holds the applied filter read from TakeOffApp. apiSuccess uses its destination to pre-select
     * a trending location.
     */
    private var filterDatapojo: RetainFilterData? = null
    /**
     * Created in init and reused by every pick, so the picker opens on the last chosen date.
     */
    private var myCalendar: Calendar? = null
    // true when the picked date goes to the "from" field, false for the "to" field
    private var flag = false
    /**
     * Writes the picked day into myCalendar, then updateLabel uses flag to choose which field to
     * fill.
     */
    private var date: DatePickerDialog.OnDateSetListener = object : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            myCalendar?.set(Calendar.YEAR, year)
            myCalendar?.set(Calendar.MONTH, monthOfYear)
            myCalendar?.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            updateLabel()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_search_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setPopularRecyclerView has to run before retainfilters, because the reset path calls
        // clearSelection, which notifies rvPopular.adapter.
        init(view)
        clickEvents()
        setPopularRecyclerView()
        retainfilters()
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    private fun retainfilters() {
        // When a hotel filter is applied, the saved values are shown and kept in the field.
        // Otherwise the fields get a fresh RetainFilterData's values and the list highlights are
        // cleared.
        if (TakeOffApp.filterIsAppliedHotel) {
            filterDatapojo = TakeOffApp.retainFilterHotel
            tvDestination.text =  filterDatapojo?.destination
            tvFromDate.text =  filterDatapojo?.startDate
            tvToDate.text =  filterDatapojo?.endDate
        }else{
            val filterDatapojo = RetainFilterData()
            tvDestination.text =  filterDatapojo.destination
            tvFromDate.text =  filterDatapojo.startDate
            tvToDate.text =  filterDatapojo.endDate
            clearSelection()

        }
    }

    private fun clearSelection(){
        for (location in locations) {
            location.isSelect = false
        }
        rvPopular.adapter.notifyDataSetChanged()
    }


    private fun updateLabel() {
        // Both fields use the same pattern that validateOk later hands to compareDates, so
        // changing one requires changing the other.
        if (flag) {
            tvFromDate.text = myCalendar?.time!!.getFormatFromDate("MMMM dd, yyyy")
        } else {
            tvToDate.text = myCalendar?.time!!.getFormatFromDate("MMMM dd, yyyy")
        }
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
    }

    private fun init(view: View) {
        myCalendar = Calendar.getInstance()
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        if (view.context.isNetworkActive()) {
            presenter.apiTrendingLocations()
        }
    }

    override fun apiSuccess(data: List<String>?) {
        // The trending result arrives through a callback, so the fragment may already be detached
        // or have no context by then.
        if (isAdded && context != null) {

            // Each returned name becomes a PlacePojo, and a name equal to the retained destination
            // is marked selected. For example, with destination "Paris" only the "Paris" row is
            // highlighted.
            for (index in data!!.indices) {
                val placesPojo = PlacePojo()
                placesPojo.locationText = data[index]
                if(data[index]==filterDatapojo?.destination){
                    placesPojo.isSelect = true
                }
                locations.add(placesPojo)
            }
            rvPopular.adapter.notifyDataSetChanged()
        }
    }

    private fun setPopularRecyclerView() {
        // The layout manager refuses vertical scrolling, so rvPopular never scrolls by itself.
        rvPopular.layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        rvPopular.adapter = PopularAdapter(context, locations, object : PopularAdapter.OnItemClickListener {
            override fun onItemClick(item: PlacePojo) {
                // Tapping a location only fills the destination text and does not change any
                // isSelect flag.
                tvDestination.text=item.locationText
            }
        })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Builds a plain Dialog with no title bar, using the DialogAnimation style both as its
        // theme and as its window animation.
        val dialog = Dialog(activity!!, R.style.DialogAnimation)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window!!
        window.attributes.windowAnimations = R.style.DialogAnimation

        return dialog
    }

    private fun clickEvents() {
        ivCancel.setOnClickListener(this)
        ivTick.setOnClickListener(this)
        tvDestination.setOnClickListener(this)
        tvToDate.setOnClickListener(this)
        tvFromDate.setOnClickListener(this)
        tvReset.setOnClickListener(this)
        tvSearch.setOnClickListener(this)

    }


    private fun showDatePicker() {
        val dialog = DatePickerDialog(view?.context, date, myCalendar!!.get(Calendar.YEAR),
                myCalendar!!.get(Calendar.MONTH), myCalendar!!.get(Calendar.DAY_OF_MONTH))
        // The earliest selectable date is just before the current moment, so past days cannot be
        // picked.
        dialog.datePicker.minDate = System.currentTimeMillis() - 1000
        dialog.show()
    }


    private fun showPlacePicker() {
        val builder = PlacePicker.IntentBuilder()
        try {
            // If Play services is missing or needs repair, the exception is only printed and no
            // picker opens.
            startActivityForResult(builder.build(activity!!), PLACE_AUTOCOMPLETE_REQUEST_CODE)
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        }

    }




    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvFromDate -> {
                // Setting flag right after showing the picker is enough, because the date listener
                // fires only later, when the user confirms a date.
                showDatePicker()
                flag=true
            }
            R.id.tvToDate -> {
                showDatePicker()
                flag=false
            }
            R.id.ivCancel -> {
                view?.hideKeyboard(context!!)
                dialog.dismiss()
            }
            R.id.tvDestination -> {
                showPlacePicker()
            }
            R.id.tvReset->{
                // Clearing the flag makes retainfilters show the defaults and clear the
                // highlights, and the broadcast tells receivers that the filter changed.
                TakeOffApp.filterIsAppliedHotel=false
                retainfilters()
                activity?.sendBroadcast(Intent("hotelFilter"))
            }
            R.id.ivTick->{
                // At least one field must be filled. When both dates are filled, the range goes
                // through validateOk, and the dialog stays open if that check fails. With only one
                // date or none, the values are saved without a check.
                if (tvFromDate.text.toString().isEmpty() && tvToDate.text.toString().isEmpty()
                    && tvDestination.text.toString().isEmpty()) {
                    view?.showSnack(getString(R.string.error_filter))
                    return
                }else{

                    if (tvFromDate.text.toString().isNotEmpty()) {
                        if (tvToDate.text.toString().isNotEmpty()) {
                            if(validateOk()) {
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
                }
                // Reached for every confirmation that has at least one field filled, whether or
                // not the filter was saved.
                activity?.sendBroadcast(Intent("hotelFilter"))
                view?.hideKeyboard(context!!)
            }
            R.id.tvSearch->{
                dialog.dismiss()
                // Search closes the filter and opens SearchHotelActivity without saving the
                // fields.
                startActivity(Intent(context,SearchHotelActivity::class.java))
            }
        }
    }
    /**
     * Uses only the first geocoder result and yields "" when there is none, it has no locality or
     * the lookup fails (no network, no geocoder service).
     */
    private fun getCityName(latLng: LatLng): String {
        var cityName = ""
        val geoCoder = Geocoder(context, Locale.getDefault())
        val addresses: List<Address> = try { geoCoder.getFromLocation(latLng.latitude, latLng.longitude, 1).orEmpty() } catch (e: IOException) { emptyList() }
        if (addresses.isNotEmpty()) {
            cityName = addresses[0].locality ?: ""

        }
        return cityName
    }

    private fun setFilters() {
        // Empty fields are stored as empty strings, so a filter may hold only a destination or
        // only dates.
        val filterDatapojo = RetainFilterData()
        filterDatapojo.startDate = tvFromDate.text.toString()
        filterDatapojo.endDate = tvToDate.text.toString()
        filterDatapojo.destination = tvDestination.text.toString()
        TakeOffApp.filterIsAppliedHotel = true
        TakeOffApp.retainFilterHotel = filterDatapojo

    }

    private fun validateOk(): Boolean {
        return when {
            // compareDates receives both date strings in the pattern that updateLabel writes. On a
            // false result, a snackbar shows the hotel date error and the filter is not saved.
            !compareDates(tvFromDate, tvFromDate.text.toString().trim(), tvToDate.text.toString().trim(),
                    "MMMM dd, yyyy") -> {
                view?.showSnack(R.string.error_hotel_dates)
                false
            }
            else -> true
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results for other request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
                val place = PlaceAutocomplete.getPlace(activity!!, data)
                // A picked place replaces any trending selection, and the field shows the geocoded
                // city name, or stays blank if none is found.
                clearSelection()
                tvDestination.text= getCityName(place.latLng)
            }
        }
    }

}
