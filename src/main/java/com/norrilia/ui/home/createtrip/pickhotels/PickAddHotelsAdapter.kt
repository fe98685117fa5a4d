/*
 * Shows the hotels picked for a trip as rows with a cover image, name, date range and a "hotel N"
 * label, and lets the user remove a row or open it for editing. Removing a row deletes it from the
 * shared list and notifies the adapter. Editing stamps the hotel with its row index, serializes it
 * to JSON with Gson and adds a HotelDetailFragment on the back stack. The hotel number comes from
 * adapterPosition when the row is bound, so shifted rows must be bound again to renumber.
 */
package com.norrilia.ui.home.createtrip.pickhotels

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.hoteldetail.HotelDetailData
import com.norrilia.utils.AppConstants
import com.norrilia.utils.getDateFromFormat
import com.norrilia.utils.getFormatFromDate

/**
 * Lists the hotels picked for a trip and edits hotelList in place, so the caller's list sees
 * removals made here.
 */
class PickAddHotelsAdapter(val context: Context?, val hotelList: ArrayList<HotelDetailData>) :
    RecyclerView.Adapter<PickAddHotelsAdapter.ViewHolder>() {

    /**
     * A null holder is skipped, so nothing is bound.
     */
    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        if (holder != null) {
            holder.bind(hotelList[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_add_hotel, parent, false)
        )
    }


    override fun getItemCount(): Int {
        return hotelList.size
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView?.findViewById<TextView>(R.id.tvRemove)?.setOnClickListener {
                // Clicks that arrive while the row has no adapter position are ignored, and the
                // position is read once so that removal and notification use the same index.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val position = adapterPosition
                    hotelList.removeAt(position)
                    // Uses the targeted removal notification so only that row animates out; the
                    // rows below it move up and are bound again for their new hotel numbers.
                    notifyItemRemoved(position)
                    // With five hotels, removing position 1 leaves a size of four, so the range
                    // (1, 3) covers the shifted rows at positions 1 to 3.
                    notifyItemRangeChanged(position, hotelList.size - position)
                }

            }
            itemView?.findViewById<TextView>(R.id.tvEdit)?.setOnClickListener {
                val hotelDetailFragment =
                    HotelDetailFragment()
                val bundle = Bundle()
                // The row index is written into the hotel before serializing, so the edit screen
                // receives it inside the JSON passed under the "isEdit" key.
                hotelList[adapterPosition].position = adapterPosition
                bundle.putString("isEdit", Gson().toJson(hotelList[adapterPosition]))
                // The cast requires context to be an AppCompatActivity; the fragment is added over
                // frameLayout with a back-stack entry, so pressing back removes it.
                hotelDetailFragment.arguments = bundle
                (context as AppCompatActivity).supportFragmentManager?.beginTransaction()
                    ?.setCustomAnimations(
                        R.anim.slide_in,
                        R.anim.slide_out,
                        R.anim.slide_left_in,
                        R.anim.slide_out_right
                    )
                    ?.add(R.id.frameLayout, hotelDetailFragment)?.addToBackStack(null)
                    ?.commit()
            }
        }

        /**
         * The first cover picture, if any, is loaded, and startDate and endDate must be non-null.
         */
        fun bind(hotelDetailData: HotelDetailData) {
            Glide.with(itemView.context)
                .load(hotelDetailData.coverPic?.firstOrNull()?.original)
                .into(itemView.findViewById<ImageView>(R.id.ivImage))
            itemView.findViewById<TextView>(R.id.tvName).text = hotelDetailData.name
            // Both dates are parsed with the backend format and reformatted with the "dd MMM"
            // pattern, joined by " - "; a null start or end date throws here.
            itemView.findViewById<TextView>(R.id.tvDate).text = "${getFormatFromDate(getDateFromFormat(hotelDetailData.startDate!!,AppConstants.DATE_FORMAT_BACKEND),"dd MMM")} - ${getFormatFromDate(getDateFromFormat(hotelDetailData.endDate!!,AppConstants.DATE_FORMAT_BACKEND),"dd MMM")}"
            // Adds one to the zero-based position, so the first row reads as number 1.
            itemView.findViewById<TextView>(R.id.tvHotelNumber).text =
                "${itemView.context.getString(R.string.text_hotel)} ${adapterPosition.plus(1)}"
        }

    }

}
