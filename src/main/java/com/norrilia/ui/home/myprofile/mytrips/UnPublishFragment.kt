package com.norrilia.ui.home.myprofile.mytrips

import com.norrilia.utils.requireView
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.norrilia.R
import com.norrilia.model.mytrips.UpcomingItem

/**
 * Unpublished-trips tab, filled only through updateData.
 */
class UnPublishFragment : Fragment() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.base_recycler, container, false)
    }

    /**
     * Takes effect only while the fragment is added to an activity. A null list leaves the tab as it
     * was, and "4" marks this tab for the adapter.
     */
    fun updateData(unpublished: List<UpcomingItem>?) {
        if (isAdded && activity != null) {
            // An empty list shows the no-data label; this branch never hides it again.
            if (unpublished != null && unpublished.size == 0)
                requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvData).layoutManager = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.rvData).adapter = MyTripAdapter(context, unpublished ?: return, "4")
        }
    }
}
