/*
 * Feeds a fixed list of fragments, and optionally tab titles, to a ViewPager through
 * FragmentStatePagerAdapter, which may destroy and recreate pages that are off screen.
 */
package com.norrilia.ui.home.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

class CommonPagerAdapter : FragmentStatePagerAdapter {

    private var fragmentsList: List<Fragment>? = null
    private var titleList: List<String> = ArrayList()

    constructor(fm: FragmentManager, fragmentsList: List<Fragment>) : super(fm) {
        this.fragmentsList = fragmentsList
    }

    /**
     * Titles pair with fragments by index, so titleList needs at least as many entries as
     * fragmentsList.
     */
    constructor(fm: FragmentManager, fragmentsList: List<Fragment>, titleList: List<String>) : super(fm) {
        this.fragmentsList = fragmentsList
        this.titleList = titleList
    }

    override fun getItem(position: Int): Fragment {
        return fragmentsList!![position]
    }

    override fun getCount(): Int {
        return fragmentsList!!.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Without titles, every page gets an empty title.
        return if (titleList.isNotEmpty()) titleList[position] else ""

    }
}
