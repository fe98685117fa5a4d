/*
 * RecyclerView adapter that shows one card per itinerary day in listDay. Each card gets a heading
 * made of the day label, the 1-based position and the UTC-formatted date. It also gets a nested
 * RecyclerView that lists that day's division entries through ItemItineraryAdapter, and its
 * options row is hidden.
 */
package com.norrilia.ui.tripdetail

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.norrilia.R
import com.norrilia.model.foursquare.ItineararyBackend
import com.norrilia.ui.home.createtrip.itinerary.ItemItineraryAdapter
import com.norrilia.utils.AppConstants
import com.norrilia.utils.getFormatFromDateUTC
import com.norrilia.utils.parseDate

class DetailItineararyAdapter(val context: Context?, val listDay: ArrayList<ItineararyBackend>) : RecyclerView.Adapter<DetailItineararyAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return this.listDay.size
    }

    override fun onBindViewHolder(holder: DetailItineararyAdapter.ViewHolder?, position: Int) {
        holder?.bind(listDay[position])
        // The options row is hidden on every bind, so a recycled card never shows it.
        holder?.itemView?.findViewById<LinearLayout>(R.id.llOptions)?.visibility = View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return DetailItineararyAdapter.ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_day_break, parent, false))
    }

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        fun bind(itineararyBackend: ItineararyBackend) {
            // adapterPosition is 0-based, so the row at position 2 gets the day label followed by
            // 3. date must be non-null and in the backend format.
            itemView.findViewById<TextView>(R.id.tvDayName).text = itemView.context.getString(R.string.day) + (adapterPosition + 1) + " - " + itineararyBackend.date!!.parseDate(AppConstants.DATE_FORMAT_BACKEND).getFormatFromDateUTC("MMMM dd, yyyy")
            // Each bind sets up a new layout manager and adapter, so a recycled card shows only
            // the new day's division entries.
            itemView.findViewById<RecyclerView>(R.id.rvItems).layoutManager = LinearLayoutManager(itemView.context)
            itemView.findViewById<RecyclerView>(R.id.rvItems).adapter = ItemItineraryAdapter(itemView.context, itineararyBackend.division,"1")
        }
    }

}
