/*
 * Fills the trip detail layout from a TripData object. setData formats three dates from the
 * backend format into "MMMM dd, yyyy" and copies the plain text fields into their TextViews. List
 * fields go through setListData, which renders them as bullet lines, and empty lists get a
 * placeholder string instead. setData works only on an already inflated view, so it must be called
 * after onCreateView, and it does nothing while the fragment is detached.
 */
package com.norrilia.ui.tripdetail

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norrilia.R
import com.norrilia.model.foursquare.ItineararyBackend
import com.norrilia.model.tripdetail.TripData
import com.norrilia.utils.AppConstants
import com.norrilia.utils.getDateFromFormat
import com.norrilia.utils.getFormatFromDate

class DetailFragment : Fragment() {
    private val listDay = ArrayList<ItineararyBackend>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    private fun setRecyclerView() {
        val rvItinearary = view!!.findViewById<RecyclerView>(R.id.rvItinearary)
        rvItinearary.layoutManager = LinearLayoutManager(context)
        rvItinearary.isNestedScrollingEnabled = false
        rvItinearary.adapter = DetailItineararyAdapter(context, listDay)
    }

    fun setData(data: TripData?) {
        // The guard skips the whole update if the fragment is not added or has no activity, so
        // late data from a caller cannot touch a missing view.
        if (isAdded && activity != null) {

            // If data or its startDate is null, this throws. After this line data is known to be
            // non-null, so the later lines read it directly. endDate and publishDate must also be
            // non-null.
            view!!.findViewById<TextView>(R.id.tvDateStart).text = data?.startDate!!.getDateFromFormat(AppConstants.DATE_FORMAT_BACKEND).getFormatFromDate("MMMM dd, yyyy")
            view!!.findViewById<TextView>(R.id.tvEndDate).text = data.endDate!!.getDateFromFormat(AppConstants.DATE_FORMAT_BACKEND).getFormatFromDate("MMMM dd, yyyy")
            view!!.findViewById<TextView>(R.id.tvPublishDate).text = data.publishDate!!.getDateFromFormat(AppConstants.DATE_FORMAT_BACKEND).getFormatFromDate("MMMM dd, yyyy")
            view!!.findViewById<TextView>(R.id.tvDes).text = data.description
            view!!.findViewById<TextView>(R.id.tvGroupSize).text = data.groupSize
            view!!.findViewById<TextView>(R.id.tvDestination).text = data.destination
            view!!.findViewById<TextView>(R.id.tvWelComeMessage).text = data.welcomeMessage
            view!!.findViewById<TextView>(R.id.tvConditions).text = data.regTermsAndCondition
            view!!.findViewById<TextView>(R.id.tvNotes).text = data.specialNotes
            // orEmpty turns a missing category list into an empty one. setListData then changes
            // nothing, so tvCategory keeps its layout text.
            setListData(data.category.orEmpty(), view!!.findViewById(R.id.tvCategory))
            // An empty or missing list shows the placeholder string instead of bullets.
            if (data.itemsIncluded.isNullOrEmpty()) view!!.findViewById<TextView>(R.id.tvItems).setText(R.string.no_items) else setListData(data.itemsIncluded, view!!.findViewById(R.id.tvItems))
            if (data.highLights.isNullOrEmpty()) view!!.findViewById<TextView>(R.id.tvHigh).setText(R.string.no_items) else setListData(data.highLights, view!!.findViewById(R.id.tvHigh))
            if (data.notIncluded.isNullOrEmpty()) view!!.findViewById<TextView>(R.id.tvItemsNot).setText(R.string.no_items) else setListData(data.notIncluded, view!!.findViewById(R.id.tvItemsNot))
            if (data.placeIncluded.isNullOrEmpty()) view!!.findViewById<TextView>(R.id.tvPlaces).setText(R.string.no_places) else setListData(data.placeIncluded, view!!.findViewById(R.id.tvPlaces))
        }
    }

    // Shows the items as a bulleted list, one item per line
    private fun setListData(itemsIncluded: List<String?>?, tvItems: TextView) {
        val builder = StringBuilder()
        // The list must be non-null. Each item is followed by a newline and the next bullet, so
        // ["A","B"] builds "A\n • B\n • ".
        for (i in itemsIncluded!!.indices) {
            builder.append(itemsIncluded[i] + "\n" + " \u2022 ")
        }
        // For an empty list the builder stays empty and the TextView is left unchanged. Otherwise
        // the trailing "\n • " is removed and a bullet is added in front, so ["A","B"] shows " •
        // A\n • B".
        if (builder.isNotEmpty()) {
            tvItems.text = " \u2022 " + builder.toString().removeSuffix("\n" + " \u2022 ")
        }
    }
}
