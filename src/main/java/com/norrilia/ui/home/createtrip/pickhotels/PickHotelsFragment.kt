package com.norrilia.ui.home.createtrip.pickhotels

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.createtrip.PackagesBackend
import com.norrilia.model.createtrip.Room
import com.norrilia.model.createtriresponse.Data
import com.norrilia.model.hoteldetail.HotelDetailData
import com.norrilia.model.hotellisting.HotelData
import com.norrilia.model.tripdetail.Leader
import com.norrilia.model.tripdetail.TripData
import com.norrilia.model.uploadpackage.UploadPackageMain
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.PickHotelsAdapter
import com.norrilia.ui.home.createtrip.SearchFilterDialogFragment
import com.norrilia.ui.home.createtrip.pickhotels.hotelpayment.SelectPayTypeFragment
import com.norrilia.utils.AppConstants
import com.norrilia.utils.TakeOffApp
import com.norrilia.utils.displayApiError
import com.norrilia.utils.getDateFromFormat
import com.norrilia.utils.getFormatFromDateUTC
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import kotlinx.android.synthetic.main.fragment_pick_hotels.*

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Picks hotels as the package of the trip in the "tripData" argument. Hotels near the trip's
 * destination for its dates are listed, narrowed by the hotel filter; a hotel opens in
 * HotelDetailFragment, whose rooms come back over the EventBus into the picked list. Next goes on
 * to SelectPayTypeFragment with the picked hotels.
 */
class PickHotelsFragment : Fragment(), PickHotelsContract.View {

    private val presenter = PickHotelsPresenter()
    private var loadingBox: LoadingDialog? = null
    private var data: TripData? = null
    private val hotelList = ArrayList<HotelData>()
    private val pickedList = ArrayList<HotelDetailData>()
    /**
     * The stay searched for, in the backend format: the trip's dates unless the filter sets
     * others.
     */
    private var startDate = ""
    private var endDate = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pick_hotels, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        // A missing argument leaves data null. Location and dates then fall back to "".
        data = Gson().fromJson(arguments?.getString("tripData"), TripData::class.java)
        // Each trip starts from its own destination and dates, not a filter left from another one.
        TakeOffApp.filterIsAppliedHotel = false
        setRecyclerViews()
        clickEvents()
        // The filter dialog and the hotel search announce a changed filter with a global broadcast.
        activity?.registerReceiver(filterReceiver, IntentFilter("hotelFilter"))
        // The first load shows the loading dialog instead of the pull-to-refresh indicator.
        hitApi(false)
    }

    private fun setRecyclerViews() {
        rvPicked.layoutManager = LinearLayoutManager(context)
        rvPicked.isNestedScrollingEnabled = false
        rvPicked.adapter = PickAddHotelsAdapter(context, pickedList)
        rvHotels.layoutManager = LinearLayoutManager(context)
        rvHotels.isNestedScrollingEnabled = false
        // startDate and endDate are still "" here. apiSuccess rebuilds this adapter once hitApi
        // has set them.
        rvHotels.adapter = PickHotelsAdapter(context, hotelList, startDate, endDate)
    }

    private fun clickEvents() {
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        ivFilter.setOnClickListener {
            fragmentManager?.let { SearchFilterDialogFragment().show(it, "hotelFilter") }
        }
        swipe.setOnRefreshListener { hitApi(true) }
        tvNext.setOnClickListener {
            // Next needs at least one picked hotel.
            if (pickedList.isEmpty()) {
                view?.showSnack(R.string.error_add_package)
            } else {
                val frag = SelectPayTypeFragment()
                frag.arguments = Bundle().apply {
                    putString("packageData", Gson().toJson(getPackageData()))
                    // The trip's own start date, even when the filter searched other dates.
                    putString("startDate", data?.startDate)
                }
                // add keeps this fragment and its picks under the payment screen, and back returns
                // to it.
                fragmentManager?.beginTransaction()
                        ?.setCustomAnimations(
                                R.anim.slide_in,
                                R.anim.slide_out,
                                R.anim.slide_left_in,
                                R.anim.slide_out_right
                        )
                        ?.add(R.id.frameLayout, frag)?.addToBackStack(null)?.commit()
            }
        }
    }

    /**
     * Query: "location", "startDate" and "endDate", plus "keyword" when the hotel search set one.
     * Filter values that are empty fall back to the trip's own.
     */
    private fun hitApi(refresh: Boolean) {
        // A kept filter counts only while the flag is set. Otherwise every value comes from the
        // trip.
        val filter = if (TakeOffApp.filterIsAppliedHotel) TakeOffApp.retainFilterHotel else null
        // Dates are set before the network check, so they change even when offline. For example,
        // filter "March 05, 2020" becomes that day in DATE_FORMAT_BACKEND; an empty filter date
        // takes the trip's.
        startDate = filter?.startDate?.takeIf { it.isNotEmpty() }?.let { toBackendDate(it) } ?: data?.startDate ?: ""
        endDate = filter?.endDate?.takeIf { it.isNotEmpty() }?.let { toBackendDate(it) } ?: data?.endDate ?: ""
        if (view?.context?.isNetworkActive() == true) {
            val map = HashMap<String, String>()
            map["location"] = filter?.destination?.takeIf { it.isNotEmpty() } ?: data?.destination ?: ""
            map["startDate"] = startDate
            map["endDate"] = endDate
            // An empty keyword is left out of the query, not sent blank.
            if (filter != null && filter.keyword.isNotEmpty()) {
                map["keyword"] = filter.keyword
            }
            presenter.apiGetHotels(map, refresh)
        } else {
            // No request was made, so the pull-to-refresh spinner is stopped here.
            swipe.isRefreshing = false
            view?.showSnack(R.string.network_error)
        }
    }

    /**
     * Filter dates are kept as "MMMM dd, yyyy", for example "March 05, 2020".
     */
    private fun toBackendDate(date: String): String =
            date.getDateFromFormat("MMMM dd, yyyy").getFormatFromDateUTC(AppConstants.DATE_FORMAT_BACKEND)

    /**
     * The picked hotels as the trip's package: each with its stay and the rooms chosen in it.
     */
    private fun getPackageData(): UploadPackageMain {
        val packages = ArrayList<PackagesBackend>()
        for (hotel in pickedList) {
            val packagesBackend = PackagesBackend()
            packagesBackend.hotelId = hotel._id
            packagesBackend.startDate = hotel.startDate
            packagesBackend.endDate = hotel.endDate
            // Room types with a count of 0 are dropped. A hotel with none chosen is still sent,
            // with an empty rooms list.
            hotel.accomodation?.filter { it.rooms != 0 }?.forEach {
                val room = Room()
                room.roomId = it._id
                room.title = it.title
                room.description = it.description
                room.roomPrice = it.cost
                room.accomodateCount = it.accomodateCount.toString()
                room.totalRooms = it.rooms
                packagesBackend.rooms.add(room)
            }
            packages.add(packagesBackend)
        }
        return UploadPackageMain(tripId = data?._id, packages = packages)
    }

    private val filterReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // hitApi works on the views, so a broadcast that arrives without a view is ignored.
            if (view != null) {
                hitApi(false)
            }
        }
    }

    /**
     * A hotel from HotelDetailFragment: position -1 adds it as a new pick, any other position
     * replaces the picked hotel being edited.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: HotelDetailData) {
        // Any other position is an index into pickedList; -1 appends.
        if (event.position != -1) {
            pickedList[event.position] = event
        } else {
            pickedList.add(event)
        }
        rvPicked.adapter?.notifyDataSetChanged()
        // The picked header is shown after the first pick and is not hidden again here.
        tvPicked.visibility = View.VISIBLE
    }

    override fun onStart() {
        super.onStart()
        // Picks arrive only while this fragment is started. A non-sticky event posted while it is
        // stopped does not reach it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun apiSuccess(data: List<HotelData>?) {
        swipe.isRefreshing = false
        hotelList.clear()
        // A null list clears the hotels and shows the empty state.
        data?.let { hotelList.addAll(it) }
        // The adapter hands its dates to the hotel detail, so it is rebuilt for the current stay.
        rvHotels.adapter = PickHotelsAdapter(context, hotelList, startDate, endDate)
        tvNoData.visibility = if (hotelList.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun apiSuccessPackage(data: Leader?) {
    }

    override fun apiSuccessCreate(data: Data?) {
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        // swipe may be null once the view is gone, because the reply can come later.
        swipe?.isRefreshing = false
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        swipe?.isRefreshing = false
        activity?.displayApiError(errorBody, view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registerReceiver call in onViewCreated.
        activity?.unregisterReceiver(filterReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // After detaching, replies that arrive late reach no view, because the presenter calls
        // only through view?.
        presenter.detachView()
    }
}
