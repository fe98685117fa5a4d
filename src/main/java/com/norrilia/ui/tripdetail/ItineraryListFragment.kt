/*
 * Shows a trip's itinerary days in a vertical recycler list, or a no-data message when the trip
 * has none. The host calls setData once the view exists. setData does nothing while the fragment
 * is detached. Otherwise it fills the shared listDay first and only then builds the adapter over
 * that same list.
 */
package com.norrilia.ui.tripdetail

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norrilia.R
import com.norrilia.model.foursquare.ItineararyBackend
import com.norrilia.model.tripdetail.TripData

import kotlinx.android.synthetic.main.base_recycler.*

class ItineraryListFragment : Fragment() {

    // Backing list handed to the adapter by reference; setData only appends to it and never clears
    // it.
    private val listDay = ArrayList<ItineararyBackend>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_recycler, container, false)

    }

    private fun setRecyclerView() {
        bottomView.visibility = View.INVISIBLE
        rvData.layoutManager = LinearLayoutManager(context)
        rvData.isNestedScrollingEnabled = false
        rvData.adapter = DetailItineararyAdapter(context, listDay)
    }

    fun setData(data: TripData) {
        if (isAdded) {
            // An empty or missing itinerary shows the no-data text.
            if (data.itinerary.isNullOrEmpty()) {
                tvNoData.visibility = View.VISIBLE
                tvNoData.text = getString(R.string.msg_no_iteneries)
            } else {
                listDay.addAll(data.itinerary as java.util.ArrayList<ItineararyBackend>)
                setRecyclerView()
            }
        }
    }
}
