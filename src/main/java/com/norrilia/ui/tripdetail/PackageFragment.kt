/*
 * Shows a trip's packages in one recycler list, or its accommodation packages in a second list
 * when there are no packages. onViewCreated hides the bottom view and attaches both adapters to
 * the fragment's own lists, so setData must run after the view exists. setData appends the
 * incoming items and refreshes whichever list is shown.
 */
package com.norrilia.ui.tripdetail

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norrilia.R
import com.norrilia.model.tripdetail.AccomodationPackage
import com.norrilia.model.tripdetail.PackagesData
import com.norrilia.ui.home.createtrip.packagelist.PackageListAdapter

import kotlinx.android.synthetic.main.fragment_package.*

class PackageFragment : Fragment() {

    private val list = ArrayList<PackagesData>()
    // Passed by reference to the accommodation adapter, as list is to the package adapter, so
    // appended items appear after notifyDataSetChanged.
    private var accomodationPackage = ArrayList<AccomodationPackage>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_package, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bottomView.visibility = View.INVISIBLE
        setRecyclerView()
        setRecyclerViewAccomodation()
    }


    private fun setRecyclerViewAccomodation() {
        rvAccomodation.layoutManager = LinearLayoutManager(context)
        rvAccomodation.adapter = PackageListAdapter(context, accomodationPackage, "1")
    }

    private fun setRecyclerView() {
        rvData.layoutManager = LinearLayoutManager(context)
        rvData.adapter = TripPackageAdapter(context, list)
    }


    fun setData(packages: List<PackagesData>?, accomodation: List<AccomodationPackage>?) {
        if (isAdded) {
            // Null arguments count as empty lists.
            list.addAll(packages.orEmpty())
            accomodationPackage.addAll(accomodation.orEmpty())
            // Packages take precedence over accommodation: with 2 packages and 3 accommodation
            // entries only rvData is shown, and rvAccomodation is shown only when there are no
            // packages.
            if (list.isEmpty() && accomodationPackage.isEmpty())
                tvNoData.visibility = View.VISIBLE
            else if (list.isNotEmpty()) {
                rvData.visibility = View.VISIBLE
                rvAccomodation.visibility = View.GONE
                rvData.adapter.notifyDataSetChanged()
            } else {
                rvData.visibility = View.GONE
                rvAccomodation.visibility = View.VISIBLE
                rvAccomodation.adapter.notifyDataSetChanged()
            }
        }
    }

}
