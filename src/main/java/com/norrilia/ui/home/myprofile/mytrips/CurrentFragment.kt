package com.norrilia.ui.home.myprofile.mytrips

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

class CurrentFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_recycler, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Called from outside; does nothing until the fragment is attached, since the views below need
     * an inflated layout. A null list leaves the tab as it was.
     */
    fun updateData(current: List<UpcomingItem>?) {
        if (isAdded && activity != null) {
            // The no-data label is only shown for an empty list, never hidden here, and a null
            // list does not show it.
            if (current?.size == 0) {
                view!!.findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
            }
            view!!.findViewById<RecyclerView>(R.id.rvData).layoutManager = LinearLayoutManager(context)
            view!!.findViewById<RecyclerView>(R.id.rvData).adapter = MyTripAdapter(context, current ?: return, "2")
        }
    }

}
