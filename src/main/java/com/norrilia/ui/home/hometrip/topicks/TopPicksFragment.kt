/*
 * Shows top picks in a two-column grid and loads more pages as the user reaches the bottom of the
 * enclosing nested scroll view. hitApi builds a request map from the stored user, any applied
 * filter and the current page, and passes it to the presenter, whose callbacks come back as
 * apiSuccess, apiError or apiFaliure. pageNo and moreData are shared by the scroll listener, the
 * refresh receiver and those callbacks. A page of exactly ten items appends a loader row and
 * allows another load, and each success advances pageNo. A "refreshData" broadcast restarts from
 * page one, which replaces the list on success.
 */
package com.norrilia.ui.home.hometrip.topicks

import com.norrilia.utils.requireView
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.norrilia.R
import com.norrilia.model.UserData
import com.norrilia.model.toppicks.TopPicksData
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.TopAdapter
import com.norrilia.utils.AppConstants
import com.norrilia.utils.GridSpacingItemDecoration
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.TakeOffApp
import com.norrilia.utils.displayApiError
import com.norrilia.utils.getDateFromFormat
import com.norrilia.utils.getFormatFromDateUTC
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.fragment_top_picks.view.*

import okhttp3.ResponseBody

class TopPicksFragment : Fragment(), TopPicksContract.View {
    private val presenter = TopPicksPresenter()
    /**
     * Passed to TopAdapter; setData changes this list and then calls notifyDataSetChanged.
     */
    private val tripList = ArrayList<TopPicksData>()
    private lateinit var layoutManager: GridLayoutManager
    /**
     * The next page to request: starts at 1, goes up after each success and is reset to 1 by a
     * refresh broadcast.
     */
    private var pageNo = 1
    private var userData: UserData? = null
    /**
     * Lets a scroll to the bottom start a load; set after a full page, or set again when a
     * later-page request fails.
     */
    private var moreData = false
    private var loadingBox: LoadingDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_top_picks, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init must attach the presenter before hitApi runs, and setRecyclerView must set the
        // adapter before any result reaches setData.
        init(view)
        setRecyclerView()
        recyclerViewSrollPaging()
        hitApi()
    }

    /**
     * All the initializations are done here.
     */
    private fun init(view: View) {
        // When no user is stored this stays null and the request is sent without userId.
        userData = PrefsManager.get().getObject(AppConstants.USER_DATA, UserData::class.java)
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
    }

    override fun onStart() {
        super.onStart()
        activity?.registerReceiver(broadcastReceiver, IntentFilter("refreshData"))
    }

    override fun onDestroy() {
        super.onDestroy()
        activity?.unregisterReceiver(broadcastReceiver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The next view creation attaches the presenter again.
        presenter.detachView()
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Going back to page 1 makes the next success clear the list instead of appending to
            // it.
            pageNo = 1
            hitApi()
        }
    }

    /**
     * Api call for top picks.
     */
    private fun hitApi() {
        // With no network nothing is sent; on a later page moreData is set again so the next
        // scroll to the bottom retries that page.
        if (view?.context?.isNetworkActive() == true) {
            val map: HashMap<String, String> = HashMap()
            userData?.let {
                // When user data exists, _id must be non-null here.
                map["userId"] = it._id!!
            }
            // Filter values come from app-wide state, and empty values are left out of the
            // request.
            if (TakeOffApp.filterIsApplied) {
                if (TakeOffApp.retainFilter.destination.isNotEmpty())
                    map["location"] = TakeOffApp.retainFilter.destination
                if (TakeOffApp.retainFilter.keyword.isNotEmpty())
                    map["keyword"] = TakeOffApp.retainFilter.keyword
                if (TakeOffApp.retainFilter.startDate.isNotEmpty())
                    // The filter holds dates in the display pattern, and they are sent in the
                    // backend format as UTC.
                    map["startDate"] = TakeOffApp.retainFilter.startDate.getDateFromFormat(
                        "MMMM dd, yyyy"
                    ).getFormatFromDateUTC(
                        AppConstants.DATE_FORMAT_BACKEND
                    )
                if (TakeOffApp.retainFilter.endDate.isNotEmpty())
                    map["endDate"] = TakeOffApp.retainFilter.endDate.getDateFromFormat(
                        "MMMM dd, yyyy"
                    ).getFormatFromDateUTC(
                        AppConstants.DATE_FORMAT_BACKEND
                    )
                if (TakeOffApp.retainFilter.groupSize.isNotEmpty())
                    map["guest"] = TakeOffApp.retainFilter.groupSize
            }
            // The presenter shows the loading dialog only when this value is "1".
            map["pageNo"] = pageNo.toString()
            presenter.apiGetTopPicks(map)
        } else {
            if (pageNo > 1) moreData = true
            view?.showSnack(R.string.network_error)
        }
    }

    private fun recyclerViewSrollPaging() {
        requireView().nested.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(
                v: NestedScrollView,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                // canScrollVertically(1) is false once the scroll view cannot move further down,
                // that is, at the bottom.
                if (moreData && !v.canScrollVertically(1)) {
                    // Cleared before the request so repeated scroll events at the bottom fire only
                    // one load; setData sets it again if another page exists, a failure restores it.
                    moreData = false
                    hitApi()
                }
            }
        })
    }

    private fun setRecyclerView() {
        layoutManager = GridLayoutManager(context, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Items of view type 0 take both columns and all others take one, so two such
                // other items share a row.
                return if (requireView().rvTop.adapter.getItemViewType(position) == 0) {
                    2
                } else {
                    1
                }
            }
        }
        requireView().rvTop.addItemDecoration(GridSpacingItemDecoration(2, 12, false))
        requireView().rvTop.layoutManager = layoutManager
        // Turning this off leaves the scrolling to the NestedScrollView, which is what the paging
        // listener watches.
        requireView().rvTop.isNestedScrollingEnabled = false
        requireView().rvTop.adapter = TopAdapter(context, tripList)
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        // pageNo was not advanced, so the next scroll to the bottom asks for the same page again.
        if (pageNo > 1) moreData = true
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        if (pageNo > 1) moreData = true
        activity?.displayApiError(errorBody, view)
    }

    private fun setData(data: List<TopPicksData>?) {
        // Page 1 replaces the whole list; later pages first drop the loader row the previous page
        // left at the end.
        if (pageNo == 1) {
            tripList.clear()
        } else {
            //remove loader
            tripList.removeAt(tripList.size - 1)
            requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
        }
        tripList.addAll(data.orEmpty())
        //add loader
        if (data?.size == 10) {
            tripList.add(TopPicksData().apply { is_loader = true })
            moreData = true
        } else moreData = false
        // pageNo goes up even after a short page, but moreData is now false, so no more loads
        // start until a refresh.
        pageNo += 1
        requireView().rvTop.adapter.notifyDataSetChanged()
    }

    override fun apiSuccess(data: List<TopPicksData>?) {
        setData(data)
    }
}
