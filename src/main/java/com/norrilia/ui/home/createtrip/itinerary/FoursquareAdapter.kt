/*
 * Shows FourSquareItem venues in a RecyclerView, one item_foursquare row per entry, and passes a
 * tapped row's item to the OnItemClickListener given at construction. Binding and click lookup
 * both read the shared list by position, so the list must match what the RecyclerView was last
 * told about.
 */
package com.norrilia.ui.home.createtrip.itinerary

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norrilia.R
import com.norrilia.model.foursquare.FourSquareItem

import kotlinx.android.synthetic.main.item_foursquare.view.*

import java.util.ArrayList

class FoursquareAdapter(val context: Context?, val list: ArrayList<FourSquareItem>, val listener: OnItemClickListener) : RecyclerView.Adapter<FoursquareAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(list[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // layout params.
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_foursquare, parent, false))
    }

    /**
     * Inner so the click handler can reach the adapter's list and listener; the listener is set
     * once per holder and looks up the item by adapterPosition at click time, so a recycled row
     * reports the item it currently shows.
     */
    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView?.setOnClickListener {
                listener.onItemClick(list[adapterPosition])
            }
        }

        fun bind(fourSquareItem: FourSquareItem) {

            itemView.tvPlaceName.text = fourSquareItem.venue?.name
            itemView.tvAddress.text = fourSquareItem.venue?.location?.address + ", " + fourSquareItem.venue?.location?.city
            itemView.tvRating.text = fourSquareItem.venue?.rating.toString()
            // Only the first tip is shown; when there are none tvDes is cleared, so a recycled row
            // does not keep an earlier item's text.
            if (fourSquareItem.tips != null && !fourSquareItem.tips!!.isEmpty())
                itemView.tvDes.text = fourSquareItem.tips!![0].text
            else
                itemView.tvDes.text = ""
        }
    }

    interface OnItemClickListener {
        fun onItemClick(item: FourSquareItem)
    }
}
