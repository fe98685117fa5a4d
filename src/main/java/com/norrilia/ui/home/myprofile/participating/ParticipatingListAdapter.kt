/*
 * Binds booked trips to rows, showing either a paging spinner for the loader entry or a trip card
 * with dates, title, thumbnail and a cancel button. The adapter reads the same list the fragment
 * changes, so the fragment's notify calls are what keep the rows in step. Cancel taps are passed
 * to the listener with the row's position, and title taps open BaseActivity with the trip id.
 */
package com.norrilia.ui.home.myprofile.participating

import android.content.Context
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.model.triplisting.DataItem
import com.norrilia.utils.AppConstants
import com.norrilia.utils.getDateFromFormat
import com.norrilia.utils.getFormatFromDate

import kotlinx.android.synthetic.main.item_participarting.view.*

import java.util.Date

class ParticipatingListAdapter(
    val context: Context?,
    val tripListing: ArrayList<DataItem>,
    val listener: OnItemClickListener
) :
    RecyclerView.Adapter<ParticipatingListAdapter.ViewHolder>() {

    companion object {
        /**
         * Both types inflate the same layout, and the type only decides which child group
         * onBindViewHolder makes visible.
         */
        var TYPE_LOADER = 0
        var TYPE_TRIP = 1
    }


    // Loader rows are reported as TYPE_LOADER, trip rows as TYPE_TRIP
    override fun getItemViewType(position: Int): Int {
        return if (tripListing[position].is_loader == true)
            TYPE_LOADER
        else
            TYPE_TRIP
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent?.context).inflate(R.layout.item_participarting, parent, false)
        )

    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // Each branch sets both visibilities because holders are recycled between loader rows and
        // trip rows.
        if (holder?.itemViewType == TYPE_LOADER) {
            holder.itemView.paging.visibility = View.VISIBLE
            holder.itemView.rlClickMe.visibility = View.GONE
        } else {
            holder?.itemView?.paging?.visibility = View.GONE
            holder?.itemView?.rlClickMe?.visibility = View.VISIBLE
            holder?.bind(tripListing[position])
        }
    }

    override fun getItemCount(): Int {
        return tripListing.size
    }


    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        /**
         * The listeners are attached once per holder and look up the item by adapterPosition at
         * click time, so they follow whatever row the holder currently shows.
         */
        init {
            itemView?.tvCancel?.setOnClickListener {
                listener.onItemClick(tripListing[adapterPosition], adapterPosition)
            }
            itemView?.tvHotelName?.setOnClickListener {
                // This passes check="tripDetail" and the trip id as extras. The transition
                // override that follows requires the adapter's context to be an AppCompatActivity.
                itemView.context.startActivity(
                    Intent(itemView.context, BaseActivity::class.java)
                        .putExtra("check", "tripDetail")
                        .putExtra("id", tripListing[adapterPosition]._id)
                )
                (context as AppCompatActivity).overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            }
        }

        fun bind(dataItem: DataItem) {
            // Both dates are parsed with the backend format and printed as "dd MMM", giving a
            // range such as "05 Mar - 12 Mar", so startDate and endDate must be non-null.
            itemView.tvlocation.text = "${getFormatFromDate(
                getDateFromFormat(dataItem.startDate!!, AppConstants.DATE_FORMAT_BACKEND),
                "dd MMM"
            )} - ${getFormatFromDate(
                getDateFromFormat(dataItem.endDate!!, AppConstants.DATE_FORMAT_BACKEND),
                "dd MMM"
            )}"
            itemView.tvHotelName.text = dataItem.title
            Glide.with(itemView.context)
                .load(dataItem.tripImages?.thumbnail)
                .into(itemView.ivHotel)

            // Cancel is shown only while the current time is before the trip's start. INVISIBLE
            // keeps the button's space in the layout.
            if (Date().before(getDateFromFormat(dataItem.startDate, AppConstants.DATE_FORMAT_BACKEND))) {
                itemView.tvCancel.visibility = View.VISIBLE
            } else {
                itemView.tvCancel.visibility = View.INVISIBLE
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(dataItem: DataItem, adapterPosition: Int)
    }

}
