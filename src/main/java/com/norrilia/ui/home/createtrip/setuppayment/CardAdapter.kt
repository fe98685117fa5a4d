/*
 * A RecyclerView adapter that lists saved payment cards, each with a masked number, a radio button
 * that marks the default card and a delete icon for the other cards. Taps on a row go through
 * ViewHolder listeners to apiChangeCard, or through a yes/no dialog to apiDeleteCard. Both send a
 * Retrofit request with the stored app token and keep a LoadingDialog up while it runs. The
 * adapter and its ViewHolders share pos, the index of the default card. bind sets it, and
 * successful change or delete callbacks update it before they edit cardListing and notify the
 * adapter.
 */
package com.norrilia.ui.home.createtrip.setuppayment

import android.content.Context
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.norrilia.R
import com.norrilia.model.cardlisting.CardListing
import com.norrilia.model.cardlisting.CardListingData
import com.norrilia.network.RetrofitClient
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.showSnack

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CardAdapter(
    val context: Context?, val cardListing: ArrayList<CardListingData>, val view: View?
) : RecyclerView.Adapter<CardAdapter.ViewHolder>() {
    /**
     * One dialog serves every request; it is built in init with context!!, so the adapter must be
     * constructed with a non-null context.
     */
    private var loadingBox: LoadingDialog? = null

    init {
        loadingBox = LoadingDialog(context!!)
    }

    // Position of the card currently marked as default
    private var pos: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent?.context).inflate(R.layout.item_card_list, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return cardListing.size
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        if (holder != null) {
            holder.bind(cardListing[position])
        }
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView?.let {
                // A tap anywhere on the row is forwarded to the radio button, so it follows the
                // same path into apiChangeCard.
                val rlClickMe = itemView.findViewById<RelativeLayout>(R.id.rlClickMe)
                rlClickMe?.setOnClickListener {
                    itemView.findViewById<RadioButton>(R.id.rbCard).performClick()

                }
            }
            itemView?.let {
                val rbCard = itemView.findViewById<RadioButton>(R.id.rbCard)
                rbCard?.setOnClickListener {
                    // adapterPosition is read at tap time. The radio button has already checked
                    // itself, which is why the failure paths rebind the row. Tapping the card that
                    // is already default also sends a request.
                    apiChangeCard(adapterPosition)
                }
            }
            itemView?.let {
                val ivDel = itemView.findViewById<ImageView>(R.id.ivDel)
                ivDel?.setOnClickListener {
                    // bind hides this icon on the default card, so only non-default cards can be
                    // deleted from the list.
                    showAlertDialog(itemView.context.getString(R.string.card_alert_msg))
                }
            }
        }

        internal fun showAlertDialog(textMsg: String) {
            val builder = AlertDialog.Builder(context!!)
            // The dialog cannot be cancelled, so only Yes or No closes it; Yes reads
            // adapterPosition when it is pressed.
            builder.setMessage(textMsg).setCancelable(false)
                .setPositiveButton(R.string.option_yes) { dialog, id ->
                    apiDeleteCard(adapterPosition)
                }
                .setNegativeButton(R.string.option_no) { dialog, id ->
                    dialog.cancel()
                }
            val alert = builder.create()
            alert.show()
        }

        fun bind(cardListingData: CardListingData) {
            with(itemView) {
                findViewById<TextView>(R.id.tvCardType).text = cardListingData.cardType
                findViewById<TextView>(R.id.tvCardNumber).text =
                    "**** **** **** " + cardListingData.lastFourDigit
                // A null defaultStatus counts as not default. If several bound rows are flagged,
                // pos keeps the last one bound.
                if (cardListingData.defaultStatus == true) {
                    findViewById<RadioButton>(R.id.rbCard).isChecked = true
                    pos = adapterPosition
                    findViewById<ImageView>(R.id.ivDel).visibility = View.GONE
                } else {
                    findViewById<RadioButton>(R.id.rbCard).isChecked = false
                    findViewById<ImageView>(R.id.ivDel).visibility = View.VISIBLE
                }
            }
        }
    }

    internal fun apiDeleteCard(adapterPosition: Int) {
        loadingBox?.setLoading(true)
        val api = RetrofitClient.getApi()
        // The token falls back to an empty string when it is not stored; the card _id is asserted
        // non-null.
        api.apiDeleteCard(
            PrefsManager.get()
                .getString(AppConstants.APP_TOKEN, ""), cardListing[adapterPosition]._id!!
        ).enqueue(object : Callback<CardListingData> {
            override fun onFailure(call: Call<CardListingData>?, t: Throwable?) {
                loadingBox?.setLoading(false)
                view?.let {
                    showSnack(it, R.string.sww_error)
                }
            }

            override fun onResponse(
                call: Call<CardListingData>?, response: Response<CardListingData>
            ) {
                if (response.isSuccessful) {
                    // The position captured at tap time is removed. Example: for cards [A,B,C]
                    // with the default C at pos 2, deleting A gives [B,C] and pos becomes 1.
                    cardListing.removeAt(adapterPosition)
                    notifyItemRemoved(adapterPosition)
                    // Items after the removed one shift down by one
                    if (adapterPosition < pos) {
                        pos--
                    }
                    view?.let {
                        showSnack(
                            it, it.context?.getString(R.string.msg_deleted)!!
                        )
                    }
                } else {
                    context?.let {
                        displayApiError(
                            it, response.errorBody(), view
                        )
                    }
                }
                // The loading dialog is hidden after both the success and the error branch.
                loadingBox?.setLoading(false)
            }
        })
    }

    internal fun apiChangeCard(adapterPosition: Int) {
        loadingBox?.setLoading(true)
        val api = RetrofitClient.getApi()
        api.apiChangeDefaultCard(
            PrefsManager.get()
                .getString(AppConstants.APP_TOKEN, ""), cardListing[adapterPosition]._id!!
        ).enqueue(object : Callback<CardListing> {
            override fun onFailure(call: Call<CardListing>?, t: Throwable?) {
                loadingBox?.setLoading(false)
                // Rebinds the tapped row, whose radio button checked itself, to the real default.
                notifyItemChanged(adapterPosition)
                view?.let {
                    showSnack(it, R.string.sww_error)
                }
            }

            override fun onResponse(
                call: Call<CardListing>?, response: Response<CardListing>
            ) {
                if (response.isSuccessful) {
                    // The old default at pos is cleared before pos moves. Example: with the
                    // default at 0, tapping row 2 sets [0] false, pos = 2 and [2] true, and a full
                    // rebind redraws both radio buttons.
                    cardListing[pos].defaultStatus = false
                    pos = adapterPosition
                    cardListing[adapterPosition].defaultStatus = true
                    notifyDataSetChanged()
                } else {
                    // Rebinding reverts the self-checked radio button to the unchanged default.
                    notifyItemChanged(adapterPosition)
                    context?.let {
                        displayApiError(
                            it, response.errorBody(), view
                        )
                    }
                }
                loadingBox?.setLoading(false)
            }
        })
    }
}
