/*
 * Binds a list of reviews into RecyclerView rows. Each row shows the rating, the reviewer's name,
 * the review text and a circle-cropped thumbnail of the reviewer.
 */
package com.norrilia.ui.home.otherprofile

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatRatingBar
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.norrilia.R
import com.norrilia.model.otherprofile.ReviewItem

/**
 * The list is held by reference and read by position on each bind, so changes to it show only
 * after the caller notifies the adapter.
 */
class ReviewAdapter(val context: Context?, val list: ArrayList<ReviewItem>) : RecyclerView.Adapter<ReviewAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(list[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_review, parent, false))
    }

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        /**
         * Returns Glide's target for the image request, but onBindViewHolder discards it.
         */
        fun bind(reviewItem: ReviewItem): Target<Drawable> {
            // rating is forced non-null, so binding a review without a rating throws here.
            itemView.findViewById<AppCompatRatingBar>(R.id.rating).setRating(reviewItem.rating!!)
            itemView.findViewById<TextView>(R.id.tvUserName).setText(reviewItem.ratedBy?.fullName)
            itemView.findViewById<TextView>(R.id.tvReview).setText(reviewItem.review)
            // If the thumbnail fails to load, Glide shows drawable_ring as the error image.
            return Glide.with(itemView.context)
                    .load(reviewItem.ratedBy?.profilePicURL?.thumbnail)
                    .apply(RequestOptions.circleCropTransform().error(R.drawable.drawable_ring))
                    .into(itemView.findViewById<ImageView>(R.id.ivUserImage))
        }

    }


}
