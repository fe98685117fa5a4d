/*
 * Lists plain strings, each in a row with a cross icon. Tapping the icon deletes that string from
 * itemList, which the adapter shares with its caller, and removes just that row from the list.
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

class ItemAdapter(context: Context?, val itemList: ArrayList<String>) : RecyclerView.Adapter<ItemAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(itemList[position])
    }


    override fun getItemCount() = itemList.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_cross, parent, false))

    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        init {

            // adapterPosition is read at click time, so after earlier removals it still points at
            // this row's current index in itemList.
            itemView?.findViewById<ImageView>(R.id.ivCross)?.setOnClickListener {
                itemList.removeAt(adapterPosition)
                notifyItemRemoved(adapterPosition)
            }
        }

        fun bind(item: String) {
            itemView.findViewById<TextView>(R.id.tvText).text=item

        }


    }

}
