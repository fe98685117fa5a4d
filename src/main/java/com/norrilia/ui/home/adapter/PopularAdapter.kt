/*
 * Shows PlacePojo locations as a single-choice list: the row whose isSelect is true gets the
 * selectableColor background, the others white, and a divider appears under every row but the
 * last. The field pos holds the selected index; bind updates it when it binds a selected item, and
 * a tap moves the flag from pos to the tapped row, redraws both rows and reports the new choice to
 * the OnItemClickListener.
 */
package com.norrilia.ui.home.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.norrilia.R
import com.norrilia.model.PlacePojo

import java.util.ArrayList

class PopularAdapter(val context: Context?, val locations: ArrayList<PlacePojo>, val listener: OnItemClickListener) : RecyclerView.Adapter<PopularAdapter.ViewHolder>() {

    /**
     * Index of the selected location, starting at 0 until a tap or a bind of a selected item
     * changes it.
     */
    var pos = 0
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_popular, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(locations[position])
    }

    override fun getItemCount(): Int {
        return locations.size
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView?.setOnClickListener {
                // For example, with row 2 selected and row 5 tapped, row 2 is cleared and redrawn,
                // pos becomes 5, row 5 is flagged and redrawn, and the listener gets locations[5].
                locations[pos].isSelect = false
                // The false payload is ignored by the two-argument onBindViewHolder, so the row is
                // bound again in full.
                notifyItemChanged(pos, false)
                this@PopularAdapter.pos = adapterPosition
                locations[pos].isSelect = true
                notifyItemChanged(adapterPosition, false)
                listener.onItemClick(locations[adapterPosition])
            }
        }

        fun bind(placePojo: PlacePojo) {
            if (placePojo.isSelect) {
                // This keeps pos in step with a selection set on the data before binding, so the
                // next tap clears the right row.
                pos = adapterPosition
                itemView.findViewById<TextView>(R.id.tvLocation).setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.selectableColor))
            } else {
                itemView.findViewById<TextView>(R.id.tvLocation).setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.white))
            }
            itemView.findViewById<TextView>(R.id.tvLocation).text = placePojo.locationText
            // The last row hides its divider; the else branch restores it because a holder
            // recycled from the last row would otherwise keep it hidden.
            if (adapterPosition==locations.size - 1) {
                itemView.findViewById<View>(R.id.view).visibility = View.GONE
            }else{
                itemView.findViewById<View>(R.id.view).visibility = View.VISIBLE
            }
        }

    }

    /**
     * Called after the selection has moved, with the newly selected location.
     */
    interface OnItemClickListener {
        fun onItemClick(item: PlacePojo)
    }
}
