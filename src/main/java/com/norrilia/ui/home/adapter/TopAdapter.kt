/*
 * Shows top-pick trips in a RecyclerView, where entries flagged as loaders show a paging view and
 * all other entries show a trip thumbnail. getItemViewType picks the row kind from the data.
 * onBindViewHolder switches which view is visible and calls bind only for trip rows. bind sizes
 * the image and loads it with Glide. Tapping a row opens BaseActivity for the trip at that row.
 * The adapter's context is cast to AppCompatActivity when sizing images, so it has to be an
 * activity.
 */
package com.norrilia.ui.home.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.model.toppicks.TopPicksData
import kotlinx.android.synthetic.main.item_top_picks.view.*

class TopAdapter(val context: Context?, val tripList: ArrayList<TopPicksData>) : RecyclerView.Adapter<TopAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {

        // A null holder makes this comparison false, so control goes to the else branch, where
        // every safe call then does nothing.
        if (holder?.itemViewType == 0) {
            holder.itemView.paging.visibility = View.VISIBLE
            holder.itemView.ivImageTop.visibility = View.GONE
        } else {
            holder?.itemView?.paging?.visibility = View.GONE
            holder?.itemView?.ivImageTop?.visibility = View.VISIBLE
            // Loader rows skip bind, so no image is sized or loaded for them.
            holder?.bind()
        }

    }

    override fun getItemCount(): Int = tripList.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_top_picks, parent, false))
    }

    // Image height is half the screen width.
    private fun setImageHeight(imageView: ImageView) {
        val displayMetrics = DisplayMetrics()
        (context as AppCompatActivity).windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        // Replacing the layout params sets a fixed height. For example, a 1080-pixel-wide display
        // gives a 540-pixel-tall image.
        imageView.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                width / 2
        )
    }

    // Loader rows use view type 0, trip rows view type 1.
    override fun getItemViewType(position: Int): Int {
        // The flag is compared to true, so both null and false give a trip row.
        return if (tripList[position].is_loader == true)
            0
        else
            1
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        init {
            // adapterPosition is read at click time, so a recycled holder opens the trip it
            // currently shows. Loader rows get this listener too.
            itemView?.setOnClickListener {
                itemView.context.startActivity(Intent(itemView.context, BaseActivity::class.java)
                        .putExtra("check", "tripDetail")
                        .putExtra("id", tripList[adapterPosition]._id)
                )
                (itemView.context as AppCompatActivity).overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            }
        }

        /**
         * The return type is Any because one branch ends in Unit and the other in a Glide target.
         * onBindViewHolder ignores the result.
         */
        fun bind(): Any {
            val image: ImageView = itemView.findViewById(R.id.ivImageTop)

            setImageHeight(image)
            // The match is case-sensitive. A null or different mediaType, such as "image", takes
            // the video branch.
            return if (tripList[adapterPosition].tripImages?.mediaType.equals("Image", false)) {
                Glide.with(itemView.context).load(tripList[adapterPosition].tripImages?.thumbnail300).into(itemView.ivImageTop)
                // Holders are reused, so the video marker must be hidden again here or one from an
                // earlier row would stay visible.
                itemView.ivVideo.visibility = View.GONE
                Unit
            } else {
                itemView.ivVideo.visibility = View.VISIBLE
                Glide.with(itemView.context).load(tripList[adapterPosition].tripImages?.thumbnail).into(itemView.ivImageTop)
            }
        }
    }
}
