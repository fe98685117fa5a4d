/*
 * Hosts the pending-payments list. It inflates a recycler layout and attaches PendingAdapter over
 * its own dataList. setData later replaces that list's contents, toggles the empty-state text and
 * refreshes the adapter. Because the adapter holds the same list instance, updates mutate it in
 * place instead of creating a new adapter.
 */
package com.norrilia.ui.home.myprofile.payments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norrilia.R
import com.norrilia.model.paymenthistory.Pending
import kotlinx.android.synthetic.main.base_recycler.*

class PendingFragment : Fragment()
{
    // This same instance is given to the adapter, so it must be cleared and refilled, not
    // reassigned.
    val dataList: ArrayList<Pending> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_recycler, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setRecyclerView()
    }


    private fun setRecyclerView() {

        rvData.layoutManager = LinearLayoutManager(context)
        rvData.adapter = PendingAdapter(context,dataList)
    }

    // Data arriving while the fragment is not added is ignored. A null argument is treated as an
    // empty list.
    fun setData(pending: List<Pending>?) {
        if(isAdded) {

            dataList.clear()
            dataList.addAll(pending.orEmpty())


            // An empty result shows the no-data message above the empty list.
            if(dataList.isNullOrEmpty())
            {
                tvNoData.text = getString(R.string.no_data_available)
                tvNoData.visibility = View.VISIBLE
            }
            else
            {
                tvNoData.visibility = View.GONE
            }

            rvData.adapter.notifyDataSetChanged()
        }
    }
}
