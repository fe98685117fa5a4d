/*
 * Shows a trip's itinerary as one entry per day in a RecyclerView and sends the edited days to the
 * backend. onViewCreated requests fine location, creates the loading dialog and attaches the
 * presenter, wires the buttons, then reads the "tripData" and "itineraryList" JSON arguments
 * before counting days and building the adapter; the count depends on the dates that the argument
 * step copies into createTripModel. While the fragment is started, DivisionList events from
 * EventBus are appended to the adapter's current day. tvAdd posts the trip id and the whole day
 * list through ItineraryPresenter, whose callbacks drive the loader, a toast with back navigation,
 * or error messages.
 */
package com.norrilia.ui.home.createtrip.itinerary

import com.norrilia.utils.requireView
import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.createtrip.CreateTripBackend
import com.norrilia.model.delete.DeleteData
import com.norrilia.model.foursquare.DivisionList
import com.norrilia.model.foursquare.ItineararyBackend
import com.norrilia.model.tripdetail.TripData
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.AppConstants
import com.norrilia.utils.displayApiError
import com.norrilia.utils.hideKeyboard
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.parseDate
import com.norrilia.utils.showMessageOKCancel
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_itinerary.view.*

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ItineraryFragment:Fragment(), View.OnClickListener,ItineraryContract.View {
    private  var cal: Calendar? = null
    /**
     * Inclusive number of days from start to end date, given to the adapter.
     */
    private var dayCount = 0
    private var loadingBox: LoadingDialog? = null
    /**
     * Day entries handed to the adapter; onMessageEvent appends stops to them and tvAdd sends them
     * as the itinerary.
     */
    private val listDay = ArrayList<ItineararyBackend>()
    /**
     * Holds only the start and end dates and the coordinates copied from tripData, for the day
     * count and the adapter.
     */
    private var createTripModel:CreateTripBackend=CreateTripBackend()
    private var tripData: TripData = TripData()
    private val presenter = ItineraryPresenter()



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_itinerary, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        checkPermissionStatus()
        init(view)
        clickEvents()
        getDataFromBack()
        getDayCount()
    }

    private fun init(view: View) {
        loadingBox = LoadingDialog(view.context)
        presenter.attachView(this)
    }

    private fun getDayCount() {
        cal = Calendar.getInstance()
        cal?.time = createTripModel.startDate?.parseDate(AppConstants.DATE_FORMAT_BACKEND)
        // Both dates must be present and parse, or the !! operators throw.
        val diff: Long= createTripModel.endDate?.parseDate(AppConstants.DATE_FORMAT_BACKEND)?.time!!-createTripModel.startDate?.parseDate(AppConstants.DATE_FORMAT_BACKEND)?.time!!
        // Plus one so both ends count: 1st to 3rd is 3 days, and a one-day trip gives 1.
        // Rounded to whole days, so the hour that a daylight-saving change adds or drops between
        // the two local times does not lose a day.
        dayCount= Math.round(diff/TimeUnit.DAYS.toMillis(1).toDouble()).toInt()+1
        // The adapter is built here, not in onViewCreated, so it receives the computed dayCount.
        setRecyclerView()
    }

    //// get location permission
    private fun checkPermissionStatus() {
        // Request code 50 is the one matched in onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
            if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                    , 50)

            }else{
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    50)
            }
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            50-> {
                // If request is cancelled, the result arrays are empty.
                if (!grantResults.isEmpty() && grantResults[0] ==PackageManager.PERMISSION_DENIED ) {
                    view?.context?.let {
                        // Only an explicit denial shows the explanation dialog; a granted result
                        // does nothing.
                        showMessageOKCancel(it, activity!!.getString(R.string.location_permission))
                    }
                }
                return
            }
        }
    }

    override fun showLoader(isLoading: Boolean) {
       loadingBox?.setLoading(isLoading)
    }

    /**
     * The body is ignored; success shows a toast and leaves the screen.
     */
    override fun apiSuccess(body: DeleteData?) {
        Toast.makeText(context,getString(R.string.msg_itinearry),Toast.LENGTH_SHORT).show()
        activity?.onBackPressed()
    }

    override fun apiFaliure() {
       view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody,view)
    }

    private fun getDataFromBack() {
        val gson = Gson()
        // ItineraryListType gives Gson the generic list type, so elements become ItineararyBackend
        // objects rather than maps; a fragment without arguments throws here.
        listDay.addAll(gson.fromJson<List<ItineararyBackend>>(arguments!!.getString("itineraryList",""),ItineraryListType().type))

        tripData=gson.fromJson(arguments?.getString("tripData",""),TripData::class.java)
        createTripModel.startDate=tripData.startDate
        createTripModel.endDate=tripData.endDate
        // Coordinates are read as [longitude, latitude], so index 1 is latitude; missing
        // coordinates become the string "null".
        createTripModel.latitude=tripData.locationLongLat?.coordinates?.get(1).toString()
        createTripModel.longitude=tripData.locationLongLat?.coordinates?.get(0).toString()
    }

    private fun setRecyclerView() {
        requireView().rvItinearary.layoutManager=LinearLayoutManager(context)
        requireView().rvItinearary.isNestedScrollingEnabled=false

        // With no saved days, one day dated at the trip start is added so the list has something
        // to edit.
        if(listDay.isEmpty()){
            val itinearary=ItineararyBackend()
            itinearary.date=createTripModel.startDate
            listDay.add(itinearary)
        }

        requireView().rvItinearary.adapter=ItineararyAdapter(context,
                listDay,dayCount,
                createTripModel.latitude,createTripModel.longitude)
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, so stops posted while the fragment is
        // stopped are not delivered to it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }



    // Called on the main thread when a DivisionList is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DivisionList) {
        view?.hideKeyboard(context!!)

        // The adapter's pos selects which day receives the stop; notifyInside then refreshes that
        // day's nested list.
        listDay[(requireView().rvItinearary.adapter as ItineararyAdapter).pos].division.add(event)
        (requireView().rvItinearary.adapter as ItineararyAdapter).notifyInside()
    }

    private fun clickEvents() {
        requireView().tvBack.setOnClickListener(this)
        requireView().tvCancel.setOnClickListener(this)
        requireView().tvAdd.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tvBack-> activity?.onBackPressed()
            R.id.tvCancel -> {
                // Cancel closes the whole activity, not just this fragment, with a slide-out
                // animation.
                activity?.finish()
                activity?.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_out_right)
            }
            R.id.tvAdd->{
                // A fresh model carries only the trip id and the full day list; offline, nothing
                // is sent and a snackbar appears.
                val newModel=CreateTripBackend()
                newModel.tripId=tripData._id
                newModel.itinerary=listDay
                if(view?.context?.isNetworkActive() == true){
                    presenter.apiAddItinerary(newModel)

                }else{
                    view?.showSnack(R.string.network_error)
                }

            }
        }
    }

    private fun getBundlee(): Bundle {
        val bundle=Bundle()
        bundle.putString("tripData",Gson().toJson(createTripModel))
        return bundle
    }

}
