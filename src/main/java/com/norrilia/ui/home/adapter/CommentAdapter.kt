/*
 * Lists comments with the commenter's name, a round-cropped profile thumbnail, the comment text
 * and the time it was posted, with a divider under every row except the last. Each row binds from
 * the item it is passed, but the divider check uses the holder's adapterPosition.
 */
package com.norrilia.ui.home.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.norrilia.R
import com.norrilia.model.commentlisting.DataItem
import com.norrilia.utils.AppConstants
import com.norrilia.utils.getDateFromFormat
import com.norrilia.utils.getFormatFromDate

class CommentAdapter(
   context: Context?,
    val commentList: ArrayList<DataItem>
) :
    RecyclerView.Adapter<CommentAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(commentList[position])
    }

    override fun getItemCount(): Int {
        return commentList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_comment, parent, false)
        )
    }



    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView){
        fun bind(dataItem: DataItem) {
            itemView.apply {
                findViewById<TextView>(R.id.tvComment).text=dataItem.comment
                findViewById<TextView>(R.id.tvUserName).text=dataItem.commentedBy?.fullName
                // commentedOn must be non-null. It is parsed with the backend format and shown
                // like 9:05 PM, with no leading zero on the hour.
                findViewById<TextView>(R.id.tvTime).text=getDateFromFormat(dataItem.commentedOn!!,AppConstants.DATE_FORMAT_BACKEND).getFormatFromDate("h:mm a")
                // The ring drawable is shown when the thumbnail cannot be loaded.
                Glide.with(context).load(dataItem.commentedBy?.profilePicURL?.thumbnail).apply(
                    RequestOptions.circleCropTransform().error(R.drawable.drawable_ring)).into(
                    findViewById<ImageView>(R.id.ivPeople))
                // The last row hides its divider, so with 3 comments only adapterPosition 2 hides
                // it. Both branches set visibility because a recycled view may carry the other
                // state.
                if(adapterPosition==commentList.size-1)
                {
                    findViewById<View>(R.id.view).visibility=View.GONE
                }
                else{
                    findViewById<View>(R.id.view).visibility=View.VISIBLE
                   }

               }
        }
    }
}
