/*
 * Shows each pending payment as a list row and, when a row is tapped, opens CardListingFragment
 * with the booking's identifiers and an amount to pay. Rows with exactly two installments left
 * first show a dialog offering two amounts. All other rows pass leftAmount straight through. The
 * adapter reads the same dataList instance that PendingFragment fills, so row positions are
 * indices into that shared list. Navigation replaces frameLayout in the hosting activity and adds
 * the transaction to the back stack, so pressing back returns to this list.
 */
package com.norrilia.ui.home.myprofile.payments

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatRadioButton
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.norrilia.R
import com.norrilia.model.paymenthistory.Pending
import com.norrilia.ui.home.createtrip.setuppayment.CardListingFragment
import com.norrilia.utils.AppConstants
import com.norrilia.utils.getFormatFromDate
import com.norrilia.utils.parseDate
import kotlinx.android.synthetic.main.dialog_chosse_payment_type.*
import kotlinx.android.synthetic.main.item_participarting.view.*

class PendingAdapter(
    val context: Context?,
    val dataList : ArrayList<Pending>) :
    RecyclerView.Adapter<PendingAdapter.ViewHolder>() {

    // The count follows the shared list, which the fragment changes in place before calling
    // notifyDataSetChanged.
    override fun getItemCount(): Int {
        return dataList.size
    }

    // Binding looks up the item by position in dataList.
    override fun onBindViewHolder(holder: PendingAdapter.ViewHolder?, position: Int) {
       holder?.let { viewHolder ->
            dataList[position].let {
                viewHolder.bind(it)
            }
        }
    }

    // attachToRoot is false so the RecyclerView attaches the row itself.
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): PendingAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_participarting, parent, false))
    }

    // This is an inner class so the click handler can reach the adapter's dataList and context.
    inner class ViewHolder(itemView: View?):RecyclerView.ViewHolder(itemView){

        init {

            itemView?.let {

                // The listener is set once per holder and reads adapterPosition at tap time, so a
                // reused holder acts on the row it currently shows.
                it.setOnClickListener {

                    // Exactly two installments left: let the user choose between the current installment and the full amount
                    if(dataList[adapterPosition].leftInstallments==2) {
                        // A new dialog is built on each tap.
                        val dialog=Dialog(context, R.style.CustomDialog)
                        dialog.setContentView(R.layout.dialog_chosse_payment_type)
                        // rbOne is checked up front so a pending amount is chosen even if the user
                        // submits straight away.
                        dialog.radioGroup.check(R.id.rbOne)

                        dialog.findViewById<AppCompatRadioButton>(R.id.rbOne).text = "Current installment : $"+dataList[adapterPosition].leftAmount1
                        dialog.findViewById<AppCompatRadioButton>(R.id.rbTwo).text = "Full amount : $"+dataList[adapterPosition].leftAmount

                        dialog.findViewById<TextView>(R.id.tvSubmit).setOnClickListener {
                            val frag= CardListingFragment()
                            val bundle=Bundle()
                            bundle.putString("bookingId", dataList[adapterPosition]._id)
                            bundle.putString("tripId", dataList[adapterPosition].tripId)
                            bundle.putString("type", dataList[adapterPosition].type)

                            // The checked button decides the "pendingPayment" value. For example,
                            // with leftAmount1 100 and leftAmount 250, choosing rbTwo sends "250".
                            when(dialog.radioGroup.checkedRadioButtonId){
                                R.id.rbOne->bundle.putString("pendingPayment", dataList[adapterPosition].leftAmount1.toString())
                                R.id.rbTwo->bundle.putString("pendingPayment", dataList[adapterPosition].leftAmount.toString())
                            }

                            // The context is cast to AppCompatActivity, and that activity's layout
                            // has to contain frameLayout for the replace to find its container.
                            frag.arguments=bundle
                            ((context as AppCompatActivity).supportFragmentManager?.beginTransaction()
                                ?.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_left_in, R.anim.slide_out_right)
                                ?.replace(R.id.frameLayout, frag)
                                ?.addToBackStack(null)
                                ?.commit())

                            // The dialog closes only after the navigation transaction has been
                            // committed.
                            dialog.dismiss()
                        }
                        dialog.show()

                    }else{

                        // Any other installment count, including 1 or 3 and more, skips the dialog
                        // and sends the full leftAmount.
                        val frag= CardListingFragment()
                        val bundle=Bundle()
                        bundle.putString("pendingPayment", dataList[adapterPosition].leftAmount.toString())

                        bundle.putString("bookingId", dataList[adapterPosition]._id)
                        bundle.putString("tripId", dataList[adapterPosition].tripId)
                        bundle.putString("type", dataList[adapterPosition].type)

                        frag.arguments=bundle
                        ((context as AppCompatActivity).supportFragmentManager?.beginTransaction()
                            ?.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_left_in, R.anim.slide_out_right)
                            ?.replace(R.id.frameLayout, frag)
                            ?.addToBackStack(null)
                            ?.commit())
                    }
                }
            }

        }
        fun bind(pending: Pending){
            itemView.run {
                // The row layout is shared with other lists, so the amount is forced visible and
                // cancel is hidden here.
                this.tvAmount.visibility = View.VISIBLE
                this.tvCancel.visibility = View.GONE
                this.tvAmount.text = "Due Amount : $" + pending.leftAmount

                // Clears any icon on the location view, since this row uses it for the due date.
                this.tvlocation.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,0,0)
                // The backend date string is parsed with DATE_FORMAT_BACKEND and re-rendered with
                // a full month name, a two-digit day and the year.
                this.tvlocation.text = "Due Date : " + getFormatFromDate(pending.dueDate!!.parseDate(AppConstants.DATE_FORMAT_BACKEND),"MMMM dd, yyyy")
                // The installment label is made visible only when more than one installment
                // remains.
                if(pending.leftInstallments!! >1) {
                    this.tvInstallments.visibility = View.VISIBLE
                    this.tvInstallments.text = "Installments : " + pending.leftInstallments
                }
                // Only the thumbnail of the first trip image is loaded.
                Glide.with(context).load(pending.tripImages!![0]?.thumbnail).into(findViewById<ImageView>(R.id.ivHotel))
                this.tvHotelName.text = pending.title
            }
        }
    }
}
