/*
 * Hosts a toolbar and a pager with four venue tabs: attraction, food, coffee and shopping. Once
 * the layout exists, onViewCreated builds the tabs and makes the toolbar's back arrow trigger the
 * activity's back handling.
 */
package com.norrilia.ui.home.createtrip.itinerary

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norrilia.R
import com.norrilia.ui.home.adapter.CommonPagerAdapter

import kotlinx.android.synthetic.main.fragment_fourquare.*

import java.util.ArrayList

class FoursquareFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_fourquare, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTabLayout()
        setToolbar()
    }

    private fun setToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_back_dark)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun setTabLayout() {
        // Both lists are filled in the same order, so the title at each index labels the page at
        // that index; adding a tab means adding to both.
        val fragList = ArrayList<Fragment>()
        val tabList = ArrayList<String>()
        fragList.add(AttractionFragment())
        fragList.add(FoodFragment())
        fragList.add(CoffeeFragment())
        fragList.add(ShoppingFragment())
        tabList.add(getString(R.string.tab_attraction))
        tabList.add(getString(R.string.tab_food))
        tabList.add(getString(R.string.tab_coffee))
        tabList.add(getString(R.string.tab_shopping))
        // childFragmentManager is used because the pages are nested inside this fragment.
        viewPagerTab.adapter = CommonPagerAdapter(childFragmentManager, fragList, tabList)
        tabLayout.setupWithViewPager(viewPagerTab)
        // A limit of 4 keeps every one of the four pages alive while swiping, so changing tabs
        // does not rebuild them.
        viewPagerTab.offscreenPageLimit = 4
    }
}
