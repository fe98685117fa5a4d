/*
 * Lists the rooms of one package inside a hotel row of TripPackageAdapter, one item_package_inside
 * row per RoomData. bind copies the title and description as they are and formats the spots left
 * and the price with string resources.
 */
package com.norrilia.ui.tripdetail

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.norrilia.R
import com.norrilia.model.tripdetail.RoomData

import org.jetbrains.anko.find

class TripPackageInsideAdapter(val context: Context?, val rooms: ArrayList<RoomData>) : RecyclerView.Adapter<TripPackageInsideAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return rooms.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent?.context).inflate(R.layout.item_package_inside, parent, false)

        )
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(rooms[position])

    }

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        fun bind(roomData: RoomData) {

            itemView.find<TextView>(R.id.tvName).text = roomData.title
            itemView.find<TextView>(R.id.tvDes).text = roomData.description
            // The spots line is the roomLeft value, a space, then the text_sport_left string.
            itemView.find<TextView>(R.id.tvSpot).text = roomData.roomLeft.toString() + " " + itemView.context.getString(R.string.text_sport_left)
            // The price always gets a dollar sign in front and text_per_person after it, so a
            // roomPrice of 120 shows as $120 followed by that string.
            itemView.find<TextView>(R.id.tvPrice).text = "$" + roomData.roomPrice + " " + itemView.context.getString(R.string.text_per_person)
        }
    }
}
