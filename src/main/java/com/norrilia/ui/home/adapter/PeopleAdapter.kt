/*
 * Shows up to four GoingData people as a row of circle-cropped profile thumbnails, each row after
 * the first pulled left so the avatars overlap. onCreateViewHolder inflates item_people,
 * getItemCount caps the count through getSize, and onBindViewHolder passes the entry at that
 * position to ViewHolder.bind, which sets the margin and starts the Glide load.
 */
package com.norrilia.ui.home.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.norrilia.R
import com.norrilia.model.exploretrip.GoingData

import java.util.ArrayList

class PeopleAdapter(val context: Context, val going: ArrayList<GoingData>) : RecyclerView.Adapter<PeopleAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_people, parent, false))
    }

    override fun getItemCount(): Int = getSize()

    // At most four people are shown
    private fun getSize(): Int {
        // For example, seven people give a count of 4, so positions 4 to 6 are never bound; three
        // people give 3.
        return if (going.size <= 4) {
            going.size
        } else {
            4
        }
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(going[position])
    }

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        fun bind(goingData: GoingData): Target<Drawable> {
            // Rows after the first get a negative start margin so each avatar overlaps the one
            // before it, while the first row keeps its layout's own margins.
            return if (adapterPosition > 0) {
                val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // The pixel value of eightDp is negated, shifting this row left by that amount.
                lp.marginStart = -itemView.context.resources.getDimensionPixelOffset(R.dimen.eightDp)
                itemView.findViewById<RelativeLayout>(R.id.llPeople).layoutParams = lp
                // A failed load falls back to the ring drawable, still circle-cropped, and the
                // returned Target is not used by onBindViewHolder.
                Glide.with(itemView.context).load(goingData.profilePicURL?.thumbnail).apply(RequestOptions.circleCropTransform()
                        .error(R.drawable.drawable_ring)).into(itemView.findViewById<ImageView>(R.id.ivPeople))
            } else {
                Glide.with(itemView.context).load(goingData.profilePicURL?.thumbnail).apply(RequestOptions.circleCropTransform()
                        .error(R.drawable.drawable_ring)).into(itemView.findViewById<ImageView>(R.id.ivPeople))
            }
        }
    }
}
