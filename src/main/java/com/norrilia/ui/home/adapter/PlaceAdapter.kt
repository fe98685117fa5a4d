/*
 * Shows a list of place names, each with a cross icon that deletes that entry. The cross removes
 * the item from placeList, which is the same ArrayList object the caller passed in, so the
 * caller's list shrinks as well, and notifyItemRemoved animates the row away.
 */
package com.norrilia.ui.home.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.norrilia.R

import java.util.ArrayList

class PlaceAdapter(context: Context?, val placeList: ArrayList<String>) : RecyclerView.Adapter<PlaceAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return placeList.size
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(placeList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_cross, parent, false))
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView?.findViewById<ImageView>(R.id.ivCross)?.setOnClickListener{
                // A second tap during the removal animation finds no position and does nothing.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // The entry is removed before notifying so getItemCount already matches. For
                // example, with [A, B, C], tapping B's cross removes index 1, leaving [A, C], and
                // position 1 is animated out.
                placeList.removeAt(adapterPosition)
                notifyItemRemoved(adapterPosition)
            }
        }

        fun bind(place: String) {
            itemView.findViewById<TextView>(R.id.tvText).text = place
        }

    }

}
