/*
 * Lists a trip's hotel bookings, one row per BookingDatum, showing the hotel name, the room type
 * and whether the room is private or shared.
 */
package com.norrilia.ui.tripdetail

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norrilia.R
import com.norrilia.model.tripdetail.BookingDatum

import kotlinx.android.synthetic.main.item_trip_hotel.view.*

class TripHotelAdapter(val context: Context? ,val going: List<BookingDatum>) : RecyclerView.Adapter<TripHotelAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_trip_hotel, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(going[position])
    }

    override fun getItemCount(): Int {
        return going.size
    }


    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        /**
         * Suppresses the lint check on concatenated text passed to setText.
         */
        @SuppressLint("SetTextI18n")
        fun bind(goingData: BookingDatum) {
            itemView.tvHotelName.text=goingData.hotelId.name
            // Only the first room of each booking is shown, so every booking must hold at least
            // one room or binding throws.
            itemView.tvRoomtype.text=goingData.rooms[0].roomId.title

            // For example, a first room with isPrivate false shows the status_shared text.
            if(goingData.rooms[0].isPrivate){
                itemView.tvStatus.text=itemView.context.getString(R.string.status_private)
            }else{
                itemView.tvStatus.text=itemView.context.getString(R.string.status_shared)
            }

        }
    }

}
