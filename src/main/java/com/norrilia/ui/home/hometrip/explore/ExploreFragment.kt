/*
 * Shows the explore screen: a horizontal category list, a horizontal trending list and an upcoming
 * list that does not scroll on its own, all filled through ExplorePresenter. Categories are
 * requested once when the view is created. The explore data is requested by hitApi on every
 * resume, on pull-to-refresh and whenever a "refreshData" broadcast arrives. hitApi builds the
 * query from the stored user and any filter held in TakeOffApp, and the presenter answers through
 * apiSuccess, apiSuccessCat, apiError or apiFaliure. The backing lists are refilled in place and
 * their adapters notified, so the adapters are set up in onViewCreated before any explore request
 * is sent.
 */
package com.norrilia.ui.home.hometrip.explore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norrilia.R
import com.norrilia.model.UserData
import com.norrilia.model.category.DataItem
import com.norrilia.model.exploretrip.Data
import com.norrilia.model.exploretrip.TrendingItem
import com.norrilia.model.exploretrip.UpcomingItem
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.CategoryAdapter
import com.norrilia.ui.home.adapter.TrendingTripsAdapter
import com.norrilia.ui.home.adapter.UpcomingTripsAdapter
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.TakeOffApp
import com.norrilia.utils.displayApiError
import com.norrilia.utils.getDateFromFormat
import com.norrilia.utils.getFormatFromDateUTC
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSomeWWerror

import kotlinx.android.synthetic.main.fragment_explore.*

import okhttp3.ResponseBody

class ExploreFragment : Fragment(), ExploreContract.View {


    /**
     * Read from preferences in init. When it is null, hitApi sends no userId.
     */
    private var userData: UserData? = null
    private val presenter = ExplorePresenter()
    /**
     * The three lists below are handed to their adapters and later cleared and refilled in place
     * by the success callbacks.
     */
    private val catList = ArrayList<DataItem>()
    private val trending = ArrayList<TrendingItem>()
    private val upcoming = ArrayList<UpcomingItem>()
    private var loadingBox: LoadingDialog? = null
    /**
     * When true, the presenter skips showing the loading dialog for explore requests. init and
     * onResume both set it.
     */
    private var isRefreshingFlag = false
    override fun onStart() {
        super.onStart()
        // Any "refreshData" broadcast reloads the explore data. The receiver is removed again in
        // onDestroy.
        activity?.registerReceiver(broadcastReceiver, IntentFilter("refreshData"))
    }
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            hitApi()
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_explore, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init attaches the presenter before the adapters exist. Only the category request is sent
        // here, and its callback creates the category adapter itself.
        init(view)
        setRecyclerView()
        setRecyclerViewUpcoming()
        setRefresh()
    }

    private fun init(view: View) {
        userData = PrefsManager.get().getObject(AppConstants.USER_DATA, UserData::class.java)
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        isRefreshingFlag = true
        // Without a network connection the categories are never requested, and nothing in this
        // class requests them again.
        if (view.context.isNetworkActive())
            presenter.apiGetCategories()
    }

    private fun setRefresh() {
        // Pull-to-refresh drops the saved filter first, so this reload sends only the userId.
        swipe.setOnRefreshListener {
            TakeOffApp.filterIsApplied = false
            hitApi()
        }
    }

    private fun hitApi() {
        // Throws if the fragment has no context, for example when a broadcast arrives after it was
        // detached.
        if (context!!.isNetworkActive()) {
            val map = HashMap<String, String>()
            if (userData != null) {
                map["userId"] = userData!!._id!!
            }
            // Only non-empty filter fields are sent. With the filter applied but every field
            // empty, the map holds at most the userId.
            if (TakeOffApp.filterIsApplied) {
                if (TakeOffApp.retainFilter.destination.isNotEmpty()) {
                    map["location"] = TakeOffApp.retainFilter.destination
                }
                if (TakeOffApp.retainFilter.keyword.isNotEmpty()) {
                    map["keyword"] = TakeOffApp.retainFilter.keyword
                }
                if (TakeOffApp.retainFilter.startDate.isNotEmpty()) {
                    // The filter keeps dates as text such as "March 05, 2020". The date is parsed
                    // with that pattern and formatted again in UTC using the backend's date
                    // format.
                    map["startDate"] = getFormatFromDateUTC(getDateFromFormat(TakeOffApp.retainFilter.startDate, "MMMM dd, yyyy"), AppConstants.DATE_FORMAT_BACKEND)
                }
                if (TakeOffApp.retainFilter.endDate.isNotEmpty()) {
                    map["endDate"] = getFormatFromDateUTC(getDateFromFormat(TakeOffApp.retainFilter.endDate, "MMMM dd, yyyy"), AppConstants.DATE_FORMAT_BACKEND)
                }
                if (TakeOffApp.retainFilter.groupSize.isNotEmpty()) {
                    map["guest"] = TakeOffApp.retainFilter.groupSize
                }
            }

            presenter.apiGetExplore(isRefreshingFlag, map)
        }
    }

    private fun setRecyclerViewUpcoming() {
        // The layout manager reports that it cannot scroll vertically, so this list never scrolls
        // by itself.
        rvUpcoming.layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        rvUpcoming.adapter = UpcomingTripsAdapter(context, upcoming, object : UpcomingTripsAdapter.OnItemClickListener {
            override fun onItemClick(item: UpcomingItem) {
                val commentDialogFragment = CommentDialogFragment()
                val bundle = Bundle()
                // The dialog receives the position as the fixed string "0" and the id of the
                // tapped trip.
                bundle.putString("position", "0")
                bundle.putString("id", item._id)
                commentDialogFragment.arguments = bundle
                commentDialogFragment.show((context as AppCompatActivity).supportFragmentManager, "comment")
                commentDialogFragment.setOnDismissListener {
                    // Calls onResume directly, so closing the dialog reloads the explore data.
                    onResume()
                }
            }
        })
    }


    private fun setRecyclerView() {
        rvTrending.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        rvTrending.adapter = TrendingTripsAdapter(context, trending)
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
        swipe.isRefreshing = false
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
        swipe.isRefreshing = false
    }

    /**
     * The category adapter is rebuilt on each result, and then catList is filled. A null result
     * leaves the list empty.
     */
    override fun apiSuccessCat(data: List<DataItem>?) {
        setCatAdapter()
        catList.clear()
        catList.addAll(data.orEmpty())
    }

    override fun apiSuccess(data: Data?) {
        trending.clear()
        upcoming.clear()
        trending.addAll(data?.trending.orEmpty())
        upcoming.addAll(data?.upcoming.orEmpty())

        // The non-null assertions rely on setRecyclerView and setRecyclerViewUpcoming having run
        // in onViewCreated.
        rvTrending.adapter!!.notifyDataSetChanged()
        rvUpcoming.adapter!!.notifyDataSetChanged()
        // Every outcome (success, HTTP error, failure) stops the swipe spinner, so it never stays
        // spinning after a response.
        swipe.isRefreshing = false
    }

    private fun setCatAdapter() {
        rvCategory.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        rvCategory.adapter = CategoryAdapter(activity, catList, "2")
    }

    override fun onDestroy() {
        super.onDestroy()
        // This is paired with the registration in onStart. detachView stops the presenter from
        // calling back into this fragment.
        activity?.unregisterReceiver(broadcastReceiver)
        presenter.detachView()
    }

    override fun onResume() {
        super.onResume()
        isRefreshingFlag = true
        hitApi()
    }
}
