/*
 * Shows one hotel's details for a date range, lets the user change either date, and sends the
 * hotel back when they publish it. The starting data comes from arguments. It is either a whole
 * HotelDetailData as JSON, shown without any request, or separate hotelId and date strings, which
 * HotelDetailPresenter fetches and returns through apiSuccess. apiSuccess refills the header and
 * the roomList shared with RoomsAdapter. Picking a date checks its order against the other label,
 * stores it in backend format and fetches again. Publishing needs a room count somewhere, then
 * posts dataHotel on the default EventBus and goes back.
 */
package com.norrilia.ui.home.createtrip.pickhotels

import android.app.DatePickerDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.hoteldetail.Accomodation
import com.norrilia.model.hoteldetail.HotelDetailData
import com.norrilia.ui.customviews.LoadingDialog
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

import kotlinx.android.synthetic.main.fragment_hotel_detail.*

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus

class HotelDetailFragment : Fragment(), HotelDetailContract.View, View.OnClickListener {
    /**
     * Writes the picked day into myCalendar, then updateLabel uses flag to decide whether it is
     * the start or the end date.
     */
    private val date = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
        myCalendar?.set(Calendar.YEAR, year)
        myCalendar?.set(Calendar.MONTH, monthOfYear)
        myCalendar?.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        updateLabel()
    }
    private var myCalendar: Calendar? = null
    private var dataHotel: HotelDetailData? = null
    private val roomList = ArrayList<Accomodation>()
    private var loadingBox: LoadingDialog? = null
    /**
     * True while the from-date picker is open and false for the to-date picker. checkRoomsCount
     * also overwrites it.
     */
    private var flag = false
    /**
     * Stays -1 unless editing. It is copied into every loaded HotelDetailData, so the posted
     * object carries it.
     */
    private var pos: Int = -1
    /**
     * startDate and endDate hold backend-format strings sent to the API, while the labels show the
     * display format.
     */
    private var startDate = ""
    private var hotelId = ""
    private var endDate = ""
    private val presenter = HotelDetailPresenter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_hotel_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        setClickEvents()
        setRecyclerView()
        myCalendar = Calendar.getInstance()
        // When editing, the hotel comes in the arguments as JSON
        if (this.arguments!!.containsKey("isEdit")) {
            val gson = Gson()
            dataHotel = gson.fromJson(this.arguments!!.getString("isEdit", ""), HotelDetailData::class.java)
            startDate = dataHotel!!.startDate!!
            pos = dataHotel!!.position!!
            hotelId = dataHotel!!._id!!
            endDate = dataHotel!!.endDate!!
            // The decoded object is shown as it is and no request is made.
            apiSuccess(dataHotel)
        } else {
            startDate = this.arguments!!.getString("startDate", "")
            endDate = this.arguments!!.getString("endDate", "")
            hotelId = this.arguments!!.getString("hotelId", "")
            // When offline, no request is sent and dataHotel stays null, so publishing shows
            // error_rooms.
            if (view.context.isNetworkActive()) {
                val map = HashMap<String, String>()
                map["hotelId"] = hotelId
                map["startDate"] = startDate
                map["endDate"] = endDate
                presenter.apiGetDetail(map)
            }
        }
        // Both labels are reparsed from the backend strings into month name, two-digit day and
        // four-digit year, which is the format that updateLabel and validateOk compare.
        tvFromDate.text = getDateFromFormat(startDate, AppConstants.DATE_FORMAT_BACKEND).getFormatFromDate("MMMM dd, yyyy")
        tvToDate.text = getDateFromFormat(endDate, AppConstants.DATE_FORMAT_BACKEND).getFormatFromDate("MMMM dd, yyyy")
    }


    /**
     * Rebuilds the same request map from the current fields. It checks for a view because it runs
     * from the date callback.
     */
    private fun hitApi() {
        if (view != null && view!!.context != null && view!!.context.isNetworkActive()) {
            val map = HashMap<String, String>()
            map["hotelId"] = hotelId
            map["startDate"] = startDate
            map["endDate"] = endDate
            presenter.apiGetDetail(map)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvFromDate -> {
                showDatePicker()
                // Setting flag after show() still works because the date listener only fires once
                // the user confirms.
                flag = true
            }
            R.id.tvToDate -> {
                showDatePicker()
                flag = false
            }
            R.id.tvCancel -> {
                activity?.onBackPressed()
            }
            R.id.tvPublishTrip -> {
                if (checkRoomsCount()) {
                    // Copies the picked dates onto the object being posted. This line is reached
                    // only when dataHotel is non-null, since checkRoomsCount is false otherwise.
                    dataHotel?.startDate = startDate
                    dataHotel?.endDate = endDate
                    EventBus.getDefault().post(dataHotel)
                    activity?.onBackPressed()
                } else {
                    view?.showSnack(getString(R.string.error_rooms))
                }
            }
        }
    }

    /**
     * Returns false for an empty or missing accommodation list, as when no detail was loaded.
     */
    private fun checkRoomsCount(): Boolean {
        flag = false
        // Stops at the first accommodation whose rooms is nonzero. For example, rooms [0, 2]
        // returns true at index 1, and [0, 0] returns false.
        for (it in 0 until (dataHotel?.accomodation?.size ?: 0)) {
            if (dataHotel!!.accomodation!![it].rooms != 0) {
                flag = true
                break
            } else {
                flag = false
            }
        }
        return flag

    }

    private fun setClickEvents() {
        tvFromDate.setOnClickListener(this)
        tvToDate.setOnClickListener(this)
        tvCancel.setOnClickListener(this)
        tvPublishTrip.setOnClickListener(this)
    }

    /**
     * Validates the new date against the other label's text. If it is rejected, the label, the
     * stored date and the data stay as they were and nothing is fetched. The label uses the local
     * date while the stored string is formatted as UTC.
     */
    private fun updateLabel() {
        if (flag) {
            if (validateOk(myCalendar!!.time.getFormatFromDate("MMMM dd, yyyy"), tvToDate.text.toString())) {
                tvFromDate.text = myCalendar!!.time.getFormatFromDate("MMMM dd, yyyy")
                startDate = myCalendar!!.time.getFormatFromDateUTC(AppConstants.DATE_FORMAT_BACKEND)
                hitApi()
            }
        } else {
            if (validateOk(tvFromDate.text.toString(), myCalendar!!.time.getFormatFromDate("MMMM dd, yyyy"))) {
                tvToDate.text = myCalendar!!.time.getFormatFromDate("MMMM dd, yyyy")
                endDate = myCalendar!!.time.getFormatFromDateUTC(AppConstants.DATE_FORMAT_BACKEND)
                hitApi()
            }
        }

    }


    private fun setRecyclerView() {
        rvRooms.layoutManager = LinearLayoutManager(context)
        // The adapter receives roomList itself, so apiSuccess only refills the list and notifies
        // the adapter.
        rvRooms.adapter = RoomsAdapter(context, roomList)
        rvRooms.isNestedScrollingEnabled = false
    }

    private fun init(view: View) {
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
    }


    /**
     * Opens on myCalendar's value: today at first, then the last date picked.
     */
    private fun showDatePicker() {
        val dp = DatePickerDialog(view?.context, date, myCalendar!!
                .get(Calendar.YEAR), myCalendar!!.get(Calendar.MONTH),
                myCalendar!!.get(Calendar.DAY_OF_MONTH))
        // Past days cannot be chosen, and subtracting a second keeps today selectable.
        dp.datePicker.minDate = System.currentTimeMillis() - 1000
        dp.show()

    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }


    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    /**
     * Called by the presenter, or directly when editing. Each call replaces dataHotel, so later
     * edits and the publish step use the latest response.
     */
    override fun apiSuccess(data: HotelDetailData?) {
        dataHotel = data
        dataHotel?.position = pos
        // Throws on a null response body; a hotel without cover pictures passes null to Glide.
        Glide.with(context).load(data!!.coverPic?.firstOrNull()?.original).into(ivHotel)
        tvHotelName.text = data.name
        tvlocation.text = data.address
        roomList.clear()
        roomList.addAll(data.accomodation.orEmpty())
        // The adapter holds roomList itself, so it is notified once the list is refilled, even
        // with no rooms, so that none of the previous dates' rooms stay on screen.
        rvRooms.adapter.notifyDataSetChanged()
    }


    /**
     * Both strings are in the label format. When compareDates rejects the pair, a snackbar
     * explains the error and the caller keeps the old date.
     */
    private fun validateOk(fromDate: String, toDate: String): Boolean {
        if (!tvFromDate.compareDates(fromDate, toDate, "MMMM dd, yyyy")) {
            view?.showSnack(R.string.error_hotel_dates)
            return false
        }
        return true
    }

    /**
     * Passes a non-2xx error body to the activity's shared error display.
     */
    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detached with the view, so a late response reaches no views that no longer exist; the
        // next view attaches it again.
        presenter.detachView()
    }

}
