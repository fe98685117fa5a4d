/*
 * Shows a fixed row of six circular images, all using the same bundled drawable, sized so that six
 * fit across the screen width. Each bind first resizes the image view from the display width and
 * then loads the drawable.
 */
package com.norrilia.ui.home.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.norrilia.R
import com.norrilia.utils.convertDpToPx

import kotlinx.android.synthetic.main.item_new_connections.view.*

class NewConnectionsAdapter(val context: Context?) : RecyclerView.Adapter<NewConnectionsAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_new_connections, parent, false))

    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        setHeight( holder?.itemView?.ivImage)
        holder?.bind()
    }


    // The height is the screen width divided by six, minus convertDpToPx(12), with
    // convertDpToPx(6) margins on every side. For a 1080-pixel-wide display that is 180 minus
    // convertDpToPx(12), using integer division. The context must be an AppCompatActivity, or the
    // cast throws.
    private fun setHeight(imageView: ImageView?) {
        val displayMetrics = DisplayMetrics()
        (context as AppCompatActivity).windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val layoutParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width / 6 - convertDpToPx(12))
        layoutParam.setMargins(convertDpToPx(6), convertDpToPx(6), convertDpToPx(6), convertDpToPx(6))

        imageView?.layoutParams = layoutParam
    }

    // The count is fixed at six and does not depend on any data.
    override fun getItemCount() = 6
    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        fun bind(): Target<Drawable> {
            return Glide.with(itemView.context).load(R.drawable.test_trip).apply(RequestOptions.circleCropTransform()).into(itemView.ivImage)
        }
    }
}
