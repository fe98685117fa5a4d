/*
 * Binds receipt entries into item_receipt_due rows of a RecyclerView. The adapter reads the
 * dataList it is given directly, so a caller that edits that list and then calls
 * notifyDataSetChanged sees the rows rebind. Each ViewHolder fills one entry's title, name, two
 * images, amount and creation date.
 */
package com.norrilia.ui.home.myprofile.receipt

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.norrilia.R
import com.norrilia.model.paymenthistory.AllData
import com.norrilia.utils.AppConstants
import com.norrilia.utils.getFormatFromDate
import com.norrilia.utils.parseDate
import kotlinx.android.synthetic.main.item_receipt_due.view.*

class ReceivedAdapter(val context: Context?, val dataList: ArrayList<AllData>) : RecyclerView.Adapter<ReceivedAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ReceivedAdapter.ViewHolder?, position: Int) {
        holder?.bind(dataList[position])
    }

    override fun getItemCount(): Int = dataList.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ReceivedAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_receipt_due, parent, false))
    }

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        fun bind(allData: AllData) = with(itemView) {
            tvHotelName.text = allData.title
            tvUserName.text = allData.fullName
            // Requires tripImages to be non-null with at least one entry, and shows only the first
            // image's thumbnail.
            Glide.with(itemView.context).load(allData.tripImages!![0].thumbnail).into(ivTrip)
            // A missing profile picture gives Glide a null model; the ring drawable is the
            // placeholder, and the loaded image is cropped to a circle.
            Glide.with(itemView.context).load(allData.profilePicURL?.thumbnail)
                    .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.drawable_ring)).into(ivUser)

            tvPrice.text = "$" + allData.amountPaid
            // Requires createdAt. It is parsed with the backend pattern and shown as the full
            // month name, a two-digit day and a four-digit year.
            tvDueDate.text = getFormatFromDate(parseDate(allData.createdAt!!, AppConstants.DATE_FORMAT_BACKEND), "MMMM dd, yyyy")
        }

    }
}
