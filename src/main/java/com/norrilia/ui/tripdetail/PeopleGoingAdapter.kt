/*
 * Lists the people going on a trip as circular profile thumbnails, one row per GoingData entry,
 * and binds each row by loading its image with Glide.
 */
package com.norrilia.ui.tripdetail

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.norrilia.R
import com.norrilia.model.exploretrip.GoingData

import kotlinx.android.synthetic.main.item_trip_detail_going.view.*

class PeopleGoingAdapter(val context: Context? ,val going: ArrayList<GoingData>) : RecyclerView.Adapter<PeopleGoingAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(going[position])
    }

    override fun getItemCount(): Int {
        return  going.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // Inflated against the parent but not attached to it, which leaves attaching the row to
        // the RecyclerView.
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_trip_detail_going, parent, false))
    }


    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        /**
         * Loads the thumbnail URL into ivImage cropped to a circle, and shows drawable_ring if the
         * load fails; onBindViewHolder does not use the returned Glide target.
         */
        fun bind(goingData: GoingData): Target<Drawable> {
            return Glide.with(itemView.context).load(goingData.profilePicURL?.thumbnail).apply(RequestOptions.circleCropTransform().error(R.drawable.drawable_ring)).into(itemView.ivImage)
        }
    }
}
