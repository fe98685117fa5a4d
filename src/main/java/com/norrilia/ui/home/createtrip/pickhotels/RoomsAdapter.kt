package com.norrilia.ui.home.createtrip.pickhotels

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norrilia.R
import com.norrilia.model.hoteldetail.Accomodation

import kotlinx.android.synthetic.main.item_room.view.*

/**
 * Lists a hotel's room types and lets the user choose how many of each to take. The chosen count
 * is written into each Accomodation's `rooms`, in the caller's own list.
 */
class RoomsAdapter(val context: Context?, val roomList: ArrayList<Accomodation>) :
        RecyclerView.Adapter<RoomsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_room, parent, false))
    }

    override fun getItemCount(): Int = roomList.size

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(roomList[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // The count stays between 0 and the number of rooms still available.
            itemView.ivRoomPlus.setOnClickListener {
                // The guard skips a tap on a row that is no longer bound to a position.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val room = roomList[adapterPosition]
                    // When availableCount is 0, plus does nothing.
                    if (room.rooms < room.availableCount) {
                        room.rooms++
                        notifyItemChanged(adapterPosition)
                    }
                }
            }
            itemView.ivRoomMinus.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val room = roomList[adapterPosition]
                    if (room.rooms > 0) {
                        room.rooms--
                        notifyItemChanged(adapterPosition)
                    }
                }
            }
        }

        fun bind(room: Accomodation) {
            itemView.tvRoomTitle.text = room.title
            itemView.tvRoomDescription.text = room.description
            // For example "$120 · sleeps 2 · 3 left".
            itemView.tvRoomPrice.text =
                    "$${room.cost ?: 0} · sleeps ${room.accomodateCount} · ${room.availableCount} left"
            itemView.tvRoomCount.text = room.rooms.toString()
        }
    }
}
