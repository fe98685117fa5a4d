/*
 * Shows a list of receipt entries supplied from outside through setData, with a no-data message
 * when the list is empty. onViewCreated builds the RecyclerView and its adapter over dataList.
 * setData then refills that list and signals the adapter, so it relies on the view already
 * existing.
 */
package com.norrilia.ui.home.myprofile.receipt

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norrilia.R
import com.norrilia.model.paymenthistory.AllData
import kotlinx.android.synthetic.main.base_recycler.view.*

class ReceivedFragment : Fragment() {

    // Shared with ReceivedAdapter, so it is edited in place rather than replaced.
    val dataList = ArrayList<AllData>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_recycler, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setRecyclerView()
    }

    private fun setRecyclerView() {
        view!!.rvData.layoutManager = LinearLayoutManager(context)
        view!!.rvData.adapter = ReceivedAdapter(context, dataList)
    }

    fun setData(all: List<AllData>?) {
        // Calls made while the fragment is not added are dropped, and the previous rows stay.
        if (isAdded) {
            dataList.clear()
            dataList.addAll(all.orEmpty())
            if (dataList.isEmpty()) {
                view!!.tvNoData.text = getString(R.string.no_reciept)
                view!!.tvNoData.visibility = View.VISIBLE
            } else view!!.tvNoData.visibility = View.GONE
            view!!.rvData.adapter.notifyDataSetChanged()
        }
    }
}
