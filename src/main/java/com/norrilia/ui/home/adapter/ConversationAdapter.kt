/*
 * Shows chat summaries, one row per ChatDatum, and opens the chat screen for a row when it is
 * tapped. The owning screen changes rows through the position-based methods below, which edit
 * chatList in place and then redraw every row. bind reads those same fields to choose the preview
 * text, its colour and the unread badge. Order in chatList is display order, and onNewMessage
 * moves a row to the top.
 */
package com.norrilia.ui.home.adapter

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.model.chatsummary.ChatDatum

import kotlinx.android.synthetic.main.item_conversation.view.*

class ConversationAdapter(val context: Context?, val chatList: ArrayList<ChatDatum>, val id: String?) : RecyclerView.Adapter<ConversationAdapter.ViewHolder>() {


    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(chatList[position])
    }

    override fun getItemCount() = chatList.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_conversation, parent, false))

    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        /**
         * The handler reads chatList at adapterPosition at tap time, so a row moved by
         * onNewMessage still opens its own sender. The context must be an AppCompatActivity for
         * the transition cast to succeed.
         */
        init {
            itemView?.rlClickMe?.setOnClickListener {
                itemView.context.startActivity(Intent(itemView.context, BaseActivity::class.java).putExtra("check", "chatScreen").putExtra("userId", chatList[adapterPosition].senderId?._id).putExtra("lastSeen", chatList[adapterPosition].senderId?.lastSeen).putExtra("isOnline", chatList[adapterPosition].senderId?.isOnline).putExtra("userName", chatList[adapterPosition].senderId?.fullName))
                (itemView.context as AppCompatActivity).overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

            }
        }

        fun bind(chatDatum: ChatDatum): Target<Drawable> {
            if (chatDatum.isTyping) {
                itemView.tvMsg.text = itemView.context.getString(R.string.str_typing)
            } else {
                itemView.tvMsg.text = chatDatum.message
            }
            // isRead and unReadCount are dereferenced with !!, so both must be non-null for every
            // bound item.
            if (chatDatum.isRead!!) {
                itemView.tvMsg.setTextColor(ContextCompat.getColor(itemView.context, R.color.black_55))
            } else {
                itemView.tvMsg.setTextColor(ContextCompat.getColor(itemView.context, R.color.appColor))
            }
            // INVISIBLE keeps the badge's space, so the row layout does not shift when the count
            // drops to zero.
            if (chatDatum.unReadCount!! > 0) {
                itemView.tvCount.text = chatDatum.unReadCount?.toString()
                itemView.tvCount.visibility = View.VISIBLE
            } else {
                itemView.tvCount.visibility = View.INVISIBLE

            }
            itemView.tvName.text = chatDatum.senderId?.fullName
            // A missing or failed thumbnail falls back to the ring drawable. onBindViewHolder
            // ignores the returned target.
            return Glide.with(itemView.context).load(chatDatum.senderId?.profilePicURL?.thumbnail).apply(RequestOptions.circleCropTransform().error(R.drawable.drawable_ring)).into(itemView.ivImage)
        }
    }

    fun allMessagesSeen(position: Int) {
        chatList[position].isRead = true
        notifyDataSetChanged()
    }

    fun increaseUnreadCount(position: Int) {
        // A null unReadCount stays null here rather than becoming 1.
        chatList[position].unReadCount = chatList[position].unReadCount?.plus(1)
        notifyDataSetChanged()
    }

    fun isTyping(position: Int) {
        chatList[position].isTyping = true
        notifyDataSetChanged()
    }

    fun stoppedTyping(position: Int) {
        chatList[position].isTyping = false
        notifyDataSetChanged()
    }

    // Bumps the unread count, clears the typing flag and marks the row unread, then moves the row
    // to index 0. For example, with rows A,B,C,D and position 2, C is moved first, giving C,A,B,D.
    // Callers must therefore not reuse old positions afterwards.
    fun onNewMessage(position: Int, msg: String?,msgSentAt:String?) {
        chatList[position].unReadCount = chatList[position].unReadCount?.plus(1)
        chatList[position].message=msg
        chatList[position].sentAt=msgSentAt
        chatList[position].isRead = false
        chatList[position].isTyping=false
        if (position!=0) {
            val data = chatList[position]
            chatList.removeAt(position)
            chatList.add(0, data)
        }
        notifyDataSetChanged()
    }
}
