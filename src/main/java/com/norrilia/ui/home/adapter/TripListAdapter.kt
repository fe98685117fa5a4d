/*
 * Lists trips as clickable cards showing the title, a thumbnail and, unless type is "2", a date
 * range and a remove button. Rows flagged is_loader get their own view type and show only a paging
 * indicator. Tapping a card opens BaseActivity with check "tripDetail" and the trip id. Tapping
 * remove first passes the trip id to the TripRemove listener. It then deletes the row from
 * tripListing, the caller's own list, and animates it out, so the list changes right away without
 * waiting on the listener.
 */
package com.norrilia.ui.home.adapter

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.model.triplisting.DataItem
import com.norrilia.utils.AppConstants
import com.norrilia.utils.getDateFromFormat
import com.norrilia.utils.getFormatFromDate
import kotlinx.android.synthetic.main.item_pick_hotel.view.*

import java.util.ArrayList

/**
 * A type of "2" hides the remove button and the date line on every row.
 */
class TripListAdapter(val context: Context?, val tripListing: ArrayList<DataItem>, val type: String, val listener: TripRemove) : RecyclerView.Adapter<TripListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_pick_hotel, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // TYPE_LOADER rows are loader placeholders: they show only the paging indicator and are never
        // bound to trip data.
        if (holder != null && holder.itemViewType == TYPE_LOADER) {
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

    // Loader rows use the TYPE_LOADER view type, which shows the paging indicator
    override fun getItemViewType(position: Int): Int {
        // is_loader is compared with true, so a null flag counts as a trip row.
        return if (tripListing[position].is_loader == true) TYPE_LOADER else TYPE_TRIP
    }


    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView?.rlClickMe?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    itemView.context.startActivity(Intent(itemView.context, BaseActivity::class.java).putExtra("check", "tripDetail").putExtra("id", tripListing[adapterPosition]._id))
                    (context as AppCompatActivity).overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                }
            })
            itemView?.ivRemove?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // A second tap during the removal animation finds no position and does nothing.
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    // The listener is notified before the removal, while adapterPosition still
                    // points at this trip.
                    listener.onTripRemove(tripListing[adapterPosition]._id)
                    tripListing.removeAt(adapterPosition)
                    notifyItemRemoved(adapterPosition)

                }
            })
        }

        fun bind(dataItem: DataItem): Target<Drawable> {
            // type is fixed for each adapter, so these visibility settings are the same for every
            // row.
            itemView.ivRemove.visibility = if (type == "2") View.GONE else View.VISIBLE
            if (type == "2") {
                itemView.tvlocation.visibility = View.GONE
            } else {
                itemView.tvlocation.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_time, 0, 0, 0)
                // Both dates must be non-null. Each is parsed with the backend format and
                // reformatted as day and short month, so a trip from 3 to 9 March shows "03 Mar -
                // 09 Mar".
                itemView.tvlocation.text = getFormatFromDate((dataItem.startDate!!.getDateFromFormat(AppConstants.DATE_FORMAT_BACKEND)), "dd MMM") + " - " + getFormatFromDate((dataItem.endDate!!.getDateFromFormat(AppConstants.DATE_FORMAT_BACKEND)), "dd MMM")

            }
            itemView.tvHotelName.text = dataItem.title

            return Glide.with(itemView.context).load(dataItem.tripImages?.thumbnail).into(itemView.ivHotel)
        }
    }

    interface TripRemove {

        fun onTripRemove(_id: String?)
    }


    /**
     * getItemViewType and onBindViewHolder both compare against these values, so they must stay
     * distinct.
     */
    companion object {
        var TYPE_LOADER: Int = 0
        var TYPE_TRIP: Int = 1
    }
}
