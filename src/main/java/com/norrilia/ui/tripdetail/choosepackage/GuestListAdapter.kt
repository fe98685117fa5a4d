/*
 * Shows count rows, each an editable guest name field labelled with the guest text and a number
 * starting at 1. Each bound field is appended to list in bind order, and getName reads text back
 * by index in that list.
 */
package com.norrilia.ui.tripdetail.choosepackage

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.norrilia.R

class GuestListAdapter(val context: Context?, val count: Int) : RecyclerView.Adapter<GuestListAdapter.ViewHolder>() {

    var list = mutableListOf<EditText>()

    override fun getItemCount(): Int = count

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // holder must be non-null, or the !! throws.
        list.add(holder?.itemView?.findViewById<EditText>(R.id.etNameOne)!!)
        holder.bind()
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_guest, parent, false))
    }

    /**
     * Throws when position is not below the number of binds so far.
     */
    fun getName(position:Int):String = list[position].text.toString()

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        fun bind() {
            itemView.findViewById<TextView>(R.id.tvTitle).text = itemView.context.getString(R.string.name_of_guest_1) + " " + (adapterPosition + 1)
        }

    }
}
