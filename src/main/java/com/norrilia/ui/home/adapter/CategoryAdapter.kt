/*
 * Shows category tiles, each with a thumbnail, a name and a tinted overlay, and handles taps
 * according to the type string given at construction. With type "1" a tap flips the item's
 * isSelected flag in the caller's list and rebinds every row, so bind repaints the overlay in the
 * selected colour. With any other type a tap starts BaseActivity, passing the category name as an
 * extra.
 */
package com.norrilia.ui.home.adapter

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.model.category.DataItem

class CategoryAdapter(
    val context: Context?,
    val itemList: ArrayList<DataItem>,
    val type: String
) :
    RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_category, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind()
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView?.setOnClickListener {
                // -1 is RecyclerView.NO_POSITION, which a holder reports while it is being removed
                // or before a layout pass has placed it; indexing the list with it would throw.
                if(adapterPosition!=-1)
                {
                    if(type=="1")
                    {
                        itemList[adapterPosition].isSelected = !itemList[adapterPosition].isSelected
                        notifyDataSetChanged()
                    }
                    else{
                        context?.startActivity(Intent(context,BaseActivity::class.java).putExtra("check","tripListing").putExtra("name",itemList[adapterPosition].name))
                    }

                }

            }

        }

        fun bind() {
            // Reads the item by adapterPosition rather than by the position passed to
            // onBindViewHolder, and sets the overlay colour on both branches, so a recycled view
            // never keeps the previous item's tint.
            itemView.apply {
                Glide.with(context).load(itemList[adapterPosition].categoryPic?.thumbnail)
                    .into(findViewById<ImageView>(R.id.ivImage))
                findViewById<TextView>(R.id.tvTitle).text = itemList[adapterPosition].name

                if(itemList[adapterPosition].isSelected)
                {
                    findViewById<View>(R.id.view).setBackgroundColor(ContextCompat.getColor(context, R.color.overlay_select))
                }
                else
                {
                    findViewById<View>(R.id.view).setBackgroundColor(ContextCompat.getColor(context, R.color.overlay))
                }
            }
        }
    }
}
