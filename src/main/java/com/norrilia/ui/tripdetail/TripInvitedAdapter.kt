/*
 * Lists a trip's invitations in a RecyclerView, with one row for each InvitedNew in the list
 * passed in. onCreateViewHolder inflates item_invited, and onBindViewHolder passes the item at
 * that position to ViewHolder.bind, which fills the row's text views. The invitation date and
 * status come from every item. The name, email, type and price views depend on invitedMode, and
 * the fields a mode does not carry show NA.
 */
package com.norrilia.ui.tripdetail

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.norrilia.R
import com.norrilia.model.tripdetail.InvitedNew
import com.norrilia.utils.AppConstants
import com.norrilia.utils.getDateFromFormat
import com.norrilia.utils.getFormatFromDate

import org.jetbrains.anko.find

class TripInvitedAdapter(val context: Context?, val list: ArrayList<InvitedNew>) :
    RecyclerView.Adapter<TripInvitedAdapter.ViewHolder>() {

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        @SuppressLint("SetTextI18n")
        fun bind(invitedNew: InvitedNew) {
            // invitedOn must not be null here. It is parsed with AppConstants.DATE_FORMAT_BACKEND
            // and rewritten as the full month name, a two-digit day and the year, then a 12-hour
            // time with AM or PM.
            itemView.find<TextView>(R.id.tvDate).text =
                getFormatFromDate(invitedNew.invitedOn!!.getDateFromFormat(AppConstants.DATE_FORMAT_BACKEND), "MMMM dd, yyyy · hh:mm a")
            itemView.find<TextView>(R.id.tvStatus).text = invitedNew.status
            // Only modes 0, 1 and 2 set the name, email, type and price views. Any other value
            // leaves those views showing whatever a recycled row held before.
            when (invitedNew.invitedMode) {

                0 -> {
                    itemView.find<TextView>(R.id.tvName).text = invitedNew.userId?.fullName
                    itemView.find<TextView>(R.id.tvEmail).text = invitedNew.userId?.email
                    // Mode 0 takes name and email from the linked userId object, which may be
                    // null, and uses the app_name string as the type.
                    itemView.find<TextView>(R.id.tvtype).text = itemView.context.getString(R.string.app_name)
                    itemView.find<TextView>(R.id.tvPrice).text = "NA"
                }

                1 -> {
                    itemView.find<TextView>(R.id.tvtype).text = "Email"
                    itemView.find<TextView>(R.id.tvName).text = "NA"
                    itemView.find<TextView>(R.id.tvEmail).text = invitedNew.email
                    itemView.find<TextView>(R.id.tvPrice).text = "NA"
                }

                2 -> {
                    itemView.find<TextView>(R.id.tvtype).text = "Mobile Number"
                    itemView.find<TextView>(R.id.tvName).text = "NA"
                    itemView.find<TextView>(R.id.tvEmail).text = "NA"
                    // In this mode the tvPrice view holds the country code joined directly to the
                    // mobile number, with no separator between them.
                    itemView.find<TextView>(R.id.tvPrice).text = invitedNew.countryCode + invitedNew.mobileNo
                }

            }


        }

    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent?.context).inflate(R.layout.item_invited, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(list[position])
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
