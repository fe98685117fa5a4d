/*
 * Shows uploaded images headed by an add tile. Position 0 always uses the add layout and reports
 * taps to the listener, while later positions load the thumbnail of the matching
 * UploadImageResult. The entry at index 0 of itemList is therefore taken by the add tile and is
 * never drawn as an image.
 */
package com.norrilia.ui.home.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.norrilia.R
import com.norrilia.model.uploadimage.UploadImageResult

class ImagesAdapter(context: Context?, val itemList: ArrayList<UploadImageResult>, val listener: OnItemClickListener) : RecyclerView.Adapter<ImagesAdapter.ViewHolder>() {
    var TYPE_ADD_IMAGE = 0
        private set
    val TYPE_IMAGE = 1

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(holder.itemViewType)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder? {
        var holder: ViewHolder? = null
        if (viewType == TYPE_ADD_IMAGE) {
            holder = ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_image_add, parent, false))
        } else if (viewType == TYPE_IMAGE) {
            holder = ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_recycler_view, parent, false))
        }
        return holder

    }

    override fun getItemCount() = itemList.size

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_ADD_IMAGE else TYPE_IMAGE

    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView?.setOnClickListener {
                // Only the add tile at position 0 forwards taps; taps on image rows do nothing.
                if (adapterPosition == 0) {
                    listener.onItemClick()

                }
            }

            // The ?. call skips layouts without an ivCross view. Where the view is present, the
            // item is removed from itemList and only that row is animated out, so every later
            // position shifts down by one.
            itemView?.findViewById<ImageView>(R.id.ivCross)?.setOnClickListener {
                itemList.removeAt(adapterPosition)
                notifyItemRemoved(adapterPosition)
            }

        }

        fun bind(itemViewType: Int) {
            if (itemViewType == TYPE_IMAGE)
                Glide.with(itemView.context).load(itemList[adapterPosition].thumbnail).into(itemView.findViewById<ImageView>(R.id.ivImage))
        }

    }

    interface OnItemClickListener {
        fun onItemClick()
    }
}
