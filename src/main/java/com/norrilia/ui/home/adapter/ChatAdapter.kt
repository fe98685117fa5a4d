/*
 * Lists chat messages, inflating one layout for the user's own messages and another for everyone
 * else's, chosen from each item's isOwnMessage flag. Each row shows the text, the sent time and,
 * above the first message of each calendar day, a date header. Sent timestamps are parsed with
 * AppConstants.DATE_FORMAT_BACKEND and reformatted as "MMMM dd, yyyy" for day comparison, and a
 * header matching the date captured at construction reads "Today". addMessage appends to the
 * caller's list and refreshes every row.
 */
package com.norrilia.ui.home.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.norrilia.R
import com.norrilia.model.chatconversation.ChatConversationDatum
import com.norrilia.utils.AppConstants
import com.norrilia.utils.getFormatFromDate
import com.norrilia.utils.parseDate

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class ChatAdapter(val context: Context?, val chatList: ArrayList<ChatConversationDatum>) : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    /**
     * These are view type codes, and getItemViewType only ever yields these two, so
     * onCreateViewHolder always finds a matching layout.
     */
    companion object {
        var SELF_TEXT = 0
        var OTHER_TEXT = 1
    }
    /**
     * Holds today's date in the header format, set once when the adapter is created and not
     * refreshed afterwards.
     */
    var date=""
    init {
        date=""
        val dat = Date()
        val dateFormat = SimpleDateFormat("MMMM dd, yyyy", Locale.US)
        val formattedDate = dateFormat.format(dat)
        date=formattedDate
     }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(chatList[position])
    }
    fun addMessage(chatItem: ChatConversationDatum?) {
       // A null chatItem throws here before the list changes.
       chatList.add(chatItem!!)
       notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
       return chatList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder? {
        var viewHolder: ViewHolder? = null
        when (viewType) {
            SELF_TEXT -> {
                viewHolder = ViewHolder(
                    LayoutInflater.from(parent?.context)
                        .inflate(R.layout.message_inner_text_self, parent, false)
                )
            }
            OTHER_TEXT -> {
                viewHolder = ViewHolder(
                    LayoutInflater.from(parent?.context)
                        .inflate(R.layout.message_inner_text_other, parent, false)
                )
            }
        }
        return viewHolder
    }

    override fun getItemViewType(position: Int): Int {
        // A null isOwnMessage counts as another user's message.
        return if (chatList[position].isOwnMessage == true) SELF_TEXT else  OTHER_TEXT ;
     }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        fun bind(chatConversationDatum: ChatConversationDatum) {
            itemView.apply {
                findViewById<TextView>(R.id.tvMessage).text=chatConversationDatum.message
                // sentAt must be non-null, and it is shown as 12-hour time with AM/PM, e.g. 02:05
                // PM.
                findViewById<TextView>(R.id.tvTime).text= parseDate(chatList[adapterPosition].sentAt!!,AppConstants.DATE_FORMAT_BACKEND).getFormatFromDate("hh:mm a")
                setDate(adapterPosition,findViewById<TextView>(R.id.tvDate))
            }
        }
     }

    /**
     * Shows the header on row 0 and on any row whose day differs from the previous row's day. For
     * example, rows sent on March 03 and March 04 give the second row a "March 04" header, while
     * two rows from the same day hide the second header. Visibility is set on every path because
     * views are recycled.
     */
    private fun setDate(position: Int, view: TextView) {
        if(position==0)
        {
            view.visibility=View.VISIBLE
            if(date== parseDate(chatList[position].sentAt!!,AppConstants.DATE_FORMAT_BACKEND).getFormatFromDate("MMMM dd, yyyy"))
            {
                view.text="Today"
            }
            else{
                view.text=parseDate(chatList[position].sentAt!!,AppConstants.DATE_FORMAT_BACKEND).getFormatFromDate("MMMM dd, yyyy")
            }
        }
       else{
            if(parseDate(chatList[position].sentAt!!,AppConstants.DATE_FORMAT_BACKEND).getFormatFromDate("MMMM dd, yyyy")!=parseDate(chatList[position-1].sentAt!!,AppConstants.DATE_FORMAT_BACKEND).getFormatFromDate("MMMM dd, yyyy"))
            {
                view.visibility=View.VISIBLE
                if(date== parseDate(chatList[position].sentAt!!,AppConstants.DATE_FORMAT_BACKEND).getFormatFromDate("MMMM dd, yyyy"))
                {
                    view.text="Today"
                }
                else{
                    view.text=parseDate(chatList[position].sentAt!!,AppConstants.DATE_FORMAT_BACKEND).getFormatFromDate("MMMM dd, yyyy")
                }
            }
            else{
                view.visibility=View.GONE
               }
           }
    }
}
