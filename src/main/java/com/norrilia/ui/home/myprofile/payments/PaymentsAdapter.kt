/*
 * Binds each payment record to an item_payment row showing its reformatted creation date, title
 * and dollar-prefixed amount. The list is read at bind time, so its owner must call
 * notifyDataSetChanged after changing it.
 */
package com.norrilia.ui.home.myprofile.payments

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norrilia.R
import com.norrilia.model.paymenthistory.AllData
import com.norrilia.utils.AppConstants
import com.norrilia.utils.getFormatFromDate
import com.norrilia.utils.parseDate
import kotlinx.android.synthetic.main.item_payment.view.*

class PaymentsAdapter(val context: Context?, val dataList: ArrayList<AllData>) :
    RecyclerView.Adapter<PaymentsAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.let {
            it.bind(dataList[position])
        }
    }

    override fun getItemCount() = dataList.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_payment, parent, false))
    }

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        fun bind(allData: AllData) {

            // createdAt must be non-null. It is parsed with the backend format and shown as day,
            // short month, year, a middle dot, then 12-hour time with AM/PM.
            itemView.tvDate.text = parseDate(allData.createdAt!!, AppConstants.DATE_FORMAT_BACKEND).getFormatFromDate(
                "dd MMM yyyy ${Typography.middleDot} hh:mm a"
            )
            itemView.tvName.text = allData.title
            itemView.tvPrice.text = "$" + allData.amountPaid
        }
    }

}
