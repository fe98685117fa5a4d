/*
 * Shows the paid payments list in a vertical RecyclerView. Its adapter shares this fragment's
 * dataList, so setData refills that list in place and only has to notify the adapter. An empty
 * result shows the no-data text instead.
 */
package com.norrilia.ui.home.myprofile.payments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norrilia.R
import com.norrilia.model.paymenthistory.AllData
import kotlinx.android.synthetic.main.base_recycler.*

class PaidFragment : Fragment() {

    // The same instance is given to PaymentsAdapter, so it must be cleared and refilled, never
    // reassigned.
    val dataList = ArrayList<AllData>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_recycler, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setRecyclerView()
    }

    private fun setRecyclerView() {
        rvData.layoutManager = LinearLayoutManager(context)
        rvData.adapter = PaymentsAdapter(context, dataList)
    }

    fun setData(all: List<AllData>?) {
        // Data that arrives while the fragment is not attached is dropped.
        if (isAdded) {
            dataList.clear()
            dataList.addAll(all.orEmpty())

            if (dataList.isEmpty()) {
                tvNoData.text = getString(R.string.no_data_available)
                tvNoData.visibility = View.VISIBLE
            } else
                tvNoData.visibility = View.GONE

            rvData.adapter.notifyDataSetChanged()
        }

    }


}
