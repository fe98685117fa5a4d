/*
 * Shows the user's trips in four tabs (upcoming, current, past, unpublished) and keeps them
 * updated from the server. onViewCreated attaches the presenter and starts a fetch, then builds
 * the pager of four child fragments. The presenter later calls back into showLoader, apiSuccess,
 * apiError or apiFaliure. apiSuccess splits one DataItem across the four tabs through the fragment
 * fields filled in setTabLayout. A local broadcast with action "refreshTrips", listened for from
 * onStart until onDestroy, triggers the same fetch again.
 */
package com.norrilia.ui.home.myprofile.mytrips

import com.norrilia.utils.requireView
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norrilia.R
import com.norrilia.model.mytrips.DataItem
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.CommonPagerAdapter
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import okhttp3.ResponseBody

class MyTripsFragment : Fragment(), MyTripsContract.View {
    /**
     * One presenter per fragment instance. It is attached in init and detached in onDestroy, so it
     * calls back into this view only between those two points.
     */
    private val presenter: MyTripsPresenter = MyTripsPresenter()
    private var loadingBox: LoadingDialog? = null
    private var unpublish: UnPublishFragment? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_trips, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        setTabLayout()
        setToolBar()
    }

    /**
     * The presenter reaches this fragment only through its view, so attachView must come before
     * apiMyTrips. Without a network the fetch is skipped and only a snackbar is shown.
     */
    private fun init(view: View) {
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        if (view.context.isNetworkActive())
            presenter.apiMyTrips()
        else
            view.showSnack(R.string.network_error)

    }

    private fun setToolBar() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }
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

    /**
     * Each tab gets its own list from the same response. A tab whose field is still null is
     * skipped by the safe call. A null data passes null to every tab, and each tab then keeps its
     * previous list.
     */
    override fun apiSuccess(data: DataItem?) {
        upcomingFragment?.updateData(data?.upcoming)
        currentFragment?.updateData(data?.current)
        pastFragment?.updateData(data?.past)
        unpublish?.updateData(data?.unpublished)

    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(broadcast)
    }

    /**
     * Tablayout initialise and add all 4 fragments
     */
    private fun setTabLayout() {
        upcomingFragment = UpcomingFragment()
        currentFragment = CurrentFragment()
        pastFragment = PastFragment()
        unpublish = UnPublishFragment()

        val fragList = ArrayList<Fragment>()
        val tabList = ArrayList<String>()
        fragList.add(upcomingFragment!!)
        fragList.add(currentFragment!!)
        fragList.add(pastFragment!!)
        fragList.add(unpublish!!)
        tabList.add(getString(R.string.text_upcoming))
        tabList.add(getString(R.string.text_current))
        tabList.add(getString(R.string.text_past))
        tabList.add(getString(R.string.tab_unpublish))
        // fragList and tabList are filled in the same order, so index i pairs fragment i with
        // title i in the adapter.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = CommonPagerAdapter(childFragmentManager, fragList, tabList)
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
        // With four pages, a limit of 3 keeps every page retained whichever tab is showing. This
        // lets apiSuccess update all four tabs at once rather than only the visible one and its
        // neighbours.
        requireView().findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3

    }


    /**
     * Broadcast receiver to receive update on trip data.
     */
    private val broadcast = object : BroadcastReceiver() {
        override fun onReceive(receivedContext: Context?, intent: Intent?) {
            if (context?.isNetworkActive() == true) {
                presenter.apiMyTrips()
            } else
                view?.showSnack(R.string.network_error)
        }
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(context!!).registerReceiver(broadcast, IntentFilter("refreshTrips"))
    }

    private var upcomingFragment: UpcomingFragment? = null
    private var currentFragment: CurrentFragment? = null
    private var pastFragment: PastFragment? = null


}
