/*
 * Shows a two-tab trip home screen, with TopPicksFragment and ExploreFragment in a ViewPager
 * linked to a TabLayout and opened on Explore, plus a search field that opens
 * SearchTripsDialogFragment. Setup runs from onViewCreated, once the inflated layout is reachable
 * through view. Closing the search dialog sends a "refreshData" broadcast from the host activity.
 */
package com.norrilia.ui.home.hometrip

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norrilia.R
import com.norrilia.ui.home.adapter.CommonPagerAdapter
import com.norrilia.ui.home.hometrip.explore.ExploreFragment
import com.norrilia.ui.home.hometrip.topicks.TopPicksFragment

class HomeTripFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_trip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both helpers read views through view!!, which is non-null only from this point, after
        // onCreateView has returned the layout.
        setTabLayout()
        setClickEvents()
    }

    private fun setClickEvents() {

        // Search
        view!!.findViewById<TextView>(R.id.tvSearch).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val dialogFragment = SearchTripsDialogFragment()
                    dialogFragment.show(activity?.supportFragmentManager, "")
                    dialogFragment.setOnDismissListener(object: DialogInterface.OnDismissListener {
                        override fun onDismiss(dialog: DialogInterface?) {
                            // Sent on every dismissal, whether or not a search was made.
                            activity?.sendBroadcast(Intent("refreshData"))
                        }
                    })
                }
            })

    }

    private fun setTabLayout() {
        val frags = ArrayList<Fragment>()
        val titles = ArrayList<String>()

        // Fragments and titles are added in matching order, so index 0 is Top Picks and index 1 is
        // Explore.
        frags.add(TopPicksFragment())
        frags.add(ExploreFragment())

        titles.add(getString(R.string.tab_top_picks))
        titles.add(getString(R.string.tab_explore))

        view!!.findViewById<ViewPager>(R.id.viewPager).adapter = CommonPagerAdapter(childFragmentManager, frags, titles)
        view!!.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(view!!.findViewById<ViewPager>(R.id.viewPager))
        // Index 1 is ExploreFragment, and false switches to it without a scroll animation.
        view!!.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(1, false)
    }

}
