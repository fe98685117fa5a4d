/*
 * Binds each package to a row showing a hotel label numbered by position, the hotel name, the
 * first cover picture and a night count taken from the start and end dates. Each row holds a
 * nested vertical list of that package's rooms, driven by ChoosePackageInsideAdapter. That inner
 * adapter is handed the row's R.id.view element, which it uses as the anchor for its snackbars.
 * Only the last row shows that element.
 */
package com.norrilia.ui.tripdetail.choosepackage

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.norrilia.R
import com.norrilia.model.tripdetail.PackagesData
import com.norrilia.model.tripdetail.RoomData
import com.norrilia.utils.AppConstants
import com.norrilia.utils.parseDate

import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Rows map one to one onto list, and context is read only to look up the night label text.
 */
class ChoosePackageAdapter(val context: Context?, val list: ArrayList<PackagesData>, val view: View?) :
        RecyclerView.Adapter<ChoosePackageAdapter.ViewHolder>() {

    private var cal: Calendar? = Calendar.getInstance()
    /**
     * Holds the night count of the row bound most recently, and is overwritten on every bind.
     */
    private var dayCount: Int = 0

    fun setSelected(selected: Boolean) {

    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        if (holder != null) {
            holder.bind(list[position])
        }
    }

    override fun getItemCount(): Int = list.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_package, parent, false))
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        fun bind(packagesData: PackagesData) {

            // adapterPosition starts at 0, so the first row reads as hotel 1.
            itemView.findViewById<TextView>(R.id.tvHotelNumber).text = "${itemView.context.getString(R.string.text_hotel)} ${adapterPosition + 1}"
            itemView.findViewById<TextView>(R.id.tvHotelName).text = packagesData.hotelId?.name
            // A new layout manager and inner adapter are built on every bind, so a recycled row
            // shows this package's rooms. rooms must be an ArrayList at runtime or the cast
            // throws.
            itemView.findViewById<RecyclerView>(R.id.rvPackageInside).run {
                val mContext: Context = itemView.context
                layoutManager = LinearLayoutManager(mContext)
                adapter = ChoosePackageInsideAdapter(mContext, packagesData.rooms as ArrayList<RoomData>, packagesData, itemView.findViewById(R.id.view))
            }
            // Loads only the first cover picture, if any.
            Glide.with(itemView.context).load(packagesData.hotelId?.coverPic?.firstOrNull()?.original).into(itemView.findViewById<ImageView>(R.id.ivHotel))

            // Recycled rows can arrive with either visibility, so both branches are needed to keep
            // the element on the last row only.
            if (adapterPosition == list.size - 1) {
                itemView.findViewById<View>(R.id.view).visibility = View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.view).visibility = View.GONE
            }

            getDayCount(itemView.findViewById(R.id.tvlocation))

        }

        /**
         * Dates are read from list at adapterPosition rather than from the bound item. Both dates
         * must be non-null and parse in the backend format, or this throws.
         */
        private fun getDayCount(tvlocation: TextView) {
            if (cal != null)
                cal!!.time = parseDate(list[adapterPosition].startDate!!, AppConstants.DATE_FORMAT_BACKEND)
            val diff = parseDate(list[adapterPosition].endDate!!, AppConstants.DATE_FORMAT_BACKEND).time -
                    parseDate(list[adapterPosition].startDate!!, AppConstants.DATE_FORMAT_BACKEND).time
            // Whole days between end and start, rounded down, are the nights, e.g. start on the
            // 1st and end on the 3rd gives 2.
            dayCount = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS).toInt()
            tvlocation.text = dayCount.toString() + " " + context?.getString(R.string.text_night)
        }
    }

}
