/*
 * Shows the pending payments in a list backed by DueAdapter, and a no-data message when there are
 * none. The adapter is handed this fragment's own dataList, so setData refills that list in place
 * and tells the adapter to redraw. setData needs the fragment's view to exist, because it reaches
 * the list and the message through it.
 */
package com.norrilia.ui.home.myprofile.receipt

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norrilia.R
import com.norrilia.model.paymenthistory.Pending

class DueFragment : Fragment() {
    /**
     * This list must not be replaced with a new one, because the adapter keeps this instance.
     */
    val dataList = ArrayList<Pending>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.base_recycler, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setRecyclerView()

    }

    private fun setRecyclerView() {
        view!!.findViewById<RecyclerView>(R.id.rvData).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.rvData).adapter = DueAdapter(context, dataList,view)
    }

    fun setData(pending: List<Pending>?) {
        // Calls made while the fragment is not added are dropped, not queued.
        if (isAdded) {
            dataList.clear()
            // A null list is treated like an empty one and shows the no-receipt message.
            dataList.addAll(pending.orEmpty())
            if (dataList.isEmpty()) {
                view!!.findViewById<TextView>(R.id.tvNoData).text = getString(R.string.no_reciept)
                view!!.findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
            } else {
                view!!.findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
            }
            view!!.findViewById<RecyclerView>(R.id.rvData).adapter.notifyDataSetChanged()
        }
    }


}
