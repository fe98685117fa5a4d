/*
 * Shows trip images in rows from item_instagram, each a square sized from a third of the screen
 * width. Glide loads each item's original URL into the row's ImageView. Tapping a row opens
 * BaseActivity in "imageViewer" mode with the tapped position and the whole list serialized to
 * JSON by Gson. The context must be an AppCompatActivity because setHeight casts it to read the
 * display metrics.
 */
package com.norrilia.ui.home.otherprofile

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.model.exploretrip.TripImagesItem
import com.norrilia.utils.convertDpToPx

class InstaAdapter(val context: Context?, val list: ArrayList<TripImagesItem>) : RecyclerView.Adapter<InstaAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_instagram, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // New layout params are built on every bind, so a recycled row always gets the square size
        // again.
        setHeight(holder?.itemView?.findViewById(R.id.rlItem))
        holder?.bind(list[position])

    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        /**
         * bind returns Glide's Target only because its expression body ends with into(...).
         */
        fun bind(dataItem: TripImagesItem): Target<Drawable> = with(itemView) {
            Glide.with(this.context).load(dataItem.original).into(findViewById<ImageView>(R.id.ivItem))
        }

        init {
            // The listener is set once per holder, and adapterPosition is read at click time so it
            // matches the row's current position.
            itemView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    itemView.context.startActivity(Intent(itemView.context, BaseActivity::class.java).putExtra("check", "imageViewer")
                            .putExtra("position", adapterPosition.toString()).putExtra("data", Gson().toJson(list)))
                }

            })

        }
    }

    private fun setHeight(llItem: RelativeLayout?) {
        val displayMetrics = DisplayMetrics()
        (context as AppCompatActivity).windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val displayWidth = displayMetrics.widthPixels
        // For example, a 1080 px wide display gives 1080 / 3 − 40 = 320 px per side. The 40 is raw
        // pixels, while the margin below is 8 dp converted to pixels.
        val layoutParam = RelativeLayout.LayoutParams(displayWidth / 3 - 40, displayWidth / 3 - 40)
        val margin = convertDpToPx(8)
        layoutParam.setMargins(margin, margin, margin, margin)
        llItem?.layoutParams = layoutParam
    }
}
