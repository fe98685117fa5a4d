/*
 * Lists hotels by name, address and first cover picture; tapping a row opens HotelDetailFragment
 * for that hotel with the adapter's startDate and endDate. The click handler casts context to
 * AppCompatActivity, so the adapter has to be created with an activity of that type. The detail
 * fragment is added on top of frameLayout and kept on the back stack, so the list stays underneath
 * it and Back returns to it.
 */
package com.norrilia.ui.home.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.norrilia.R
import com.norrilia.model.hotellisting.HotelData
import com.norrilia.ui.home.createtrip.pickhotels.HotelDetailFragment
import kotlinx.android.synthetic.main.item_pick_hotel.view.*

import java.util.ArrayList

class PickHotelsAdapter(val context: Context?, val hotelList: ArrayList<HotelData>, val startDate: String, val endDate: String) : RecyclerView.Adapter<PickHotelsAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_pick_hotel, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(hotelList[position])
    }

    override fun getItemCount(): Int {
        return hotelList.size
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {


        init {
            // The listener is set once per holder and reads adapterPosition when tapped, so after
            // recycling it still picks the hotel currently shown in that row.
            itemView?.setOnClickListener{
                val hotelDetailFragment = HotelDetailFragment()
                val bundle = Bundle()
                val id = hotelList[adapterPosition]._id
                // The hotel id and both dates go in under the keys hotelId, startDate and endDate.
                bundle.putString("hotelId", id)
                bundle.putString("startDate", startDate)
                bundle.putString("endDate", endDate)
                // The transaction then adds the fragment instead of replacing the list, with slide
                // animations for entering, leaving and popping, and addToBackStack(null) lets Back
                // remove it again.
                hotelDetailFragment.arguments = bundle
                (context as AppCompatActivity).supportFragmentManager?.beginTransaction()?.
                        setCustomAnimations(R.anim.slide_in, R.anim.slide_out,
                                R.anim.slide_left_in, R.anim.slide_out_right)
                        ?.add(R.id.frameLayout, hotelDetailFragment)?.addToBackStack(null)?.commit()
            }
        }

        /**
         * Fills in the name and address, then loads the first cover picture, if any.
         */
        fun bind(dataItem: HotelData): Target<Drawable> {
            itemView.tvHotelName.text = dataItem.name
            itemView.tvlocation.text = dataItem.address
            // A null coverPic or an empty list gives a null model, and the returned Target is not
            // used by onBindViewHolder.
            return Glide.with(itemView.context).load(dataItem.coverPic?.firstOrNull()?.original).into(itemView.ivHotel)
        }
    }
}
