/*
 * Binds a list of notification records to RecyclerView rows and turns a tap on a row into
 * navigation chosen by the record's numeric flag. The list passed in is mutated in place: the
 * remove button deletes the entry and reports its _id through NotificationRemove, so the caller
 * learns which record went away. Entries marked is_loader show a paging indicator instead of
 * content. Click handlers are attached once per ViewHolder and read adapterPosition at tap time,
 * so they follow whatever item the row currently shows after recycling.
 */
package com.norrilia.ui.home.notification

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.base.BaseWithoutAnimationActivity
import com.norrilia.model.UserData
import com.norrilia.model.notifications.NotificationDataList
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.getDateFromFormat
import com.norrilia.utils.setTimeLamp
import kotlinx.android.synthetic.main.dialog_chosse_payment_type.*
import kotlinx.android.synthetic.main.item_notification.view.*
import java.io.Serializable

/**
 * The list is held by reference, so removals made here are also seen by whoever passed it in;
 * startActivity calls are skipped when context is null.
 */
class NotificationAdapter(val context: Context?, val notificationList: ArrayList<NotificationDataList>,val listener: NotificationRemove) :
    RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    /**
     * Loaded from PrefsManager once, when the adapter is built, and kept for the adapter's
     * lifetime; only flag 1 taps use it, opening this user's profile instead of the sender's.
     */
    internal var userData: UserData? = PrefsManager.get().getObject(AppConstants.USER_DATA, UserData::class.java)

    /**
     * Implemented by the owner to learn the _id of a notification the user removed; it is called
     * before the entry leaves the list.
     */
    interface NotificationRemove {
        fun onNotificationRemove(_id: String?)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_notification, parent, false))

    }

    override fun getItemCount(): Int {
        return notificationList.size
    }

    /**
     * Both branches set both visibilities because a recycled holder may last have shown either a
     * loader row or a content row.
     */
    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // Loader rows only show the paging indicator
        if (notificationList[position].is_loader == true) {
            holder?.itemView?.paging?.visibility = View.VISIBLE
            holder?.itemView?.rlClickMe?.visibility = View.GONE
        } else {
            holder?.itemView?.paging?.visibility = View.GONE
            holder?.itemView?.rlClickMe?.visibility = View.VISIBLE
            // Only content rows are bound, so loader entries never need a description, date or
            // trip data.
            holder?.bind(notificationList[position])
        }
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        init {
            // Registered once per holder, so the item is looked up through adapterPosition on each
            // tap instead of being captured at bind time.
            itemView?.setOnClickListener {
                // Flags with no branch here, such as 13, do nothing when tapped.
                when (notificationList[adapterPosition].flag) {
                    // Flag 1 opens the otherProfileDetail screen with the stored userData, not
                    // with the notification's sender.
                    1 -> context?.startActivity(
                        Intent(
                            context,
                            BaseWithoutAnimationActivity::class.java
                        ).putExtra("check", "otherProfileDetail")
                            .putExtra("userId", userData?._id)
                            .putExtra("userImage", userData?.profilePicURL?.thumbnail)
                    )
                    // Flags 2 and 3 build the same intent, opening the sender's profile with its
                    // thumbnail.
                    2 -> context?.startActivity(
                        Intent(
                            context,
                            BaseWithoutAnimationActivity::class.java
                        ).putExtra("check", "otherProfileDetail")
                            .putExtra("userId", notificationList[adapterPosition].senderId?._id)
                            .putExtra(
                                "userImage",
                                notificationList[adapterPosition].senderId?.profilePicURL?.thumbnail
                            )
                    )
                    3 -> context?.startActivity(
                        Intent(
                            context,
                            BaseWithoutAnimationActivity::class.java
                        ).putExtra("check", "otherProfileDetail")
                            .putExtra("userId", notificationList[adapterPosition].senderId?._id)
                            .putExtra(
                                "userImage",
                                notificationList[adapterPosition].senderId?.profilePicURL?.thumbnail
                            )
                    )
                    // All trip-related flags share one target: BaseActivity with check tripDetail
                    // and the nested trip's _id.
                    4, 5, 6, 7, 8, 10, 12 -> context?.startActivity(
                        Intent(context, BaseActivity::class.java)
                            .putExtra("check", "tripDetail")
                            .putExtra("id", notificationList[adapterPosition].tripId?._id)
                    )
                    // Casting isOnline to Serializable? makes putExtra resolve to the Serializable
                    // overload, which accepts a null value.
                    9 -> context?.startActivity(
                        Intent(context, BaseActivity::class.java)
                            .putExtra("check", "chatScreen")
                            .putExtra("userId", notificationList[adapterPosition].senderId?._id)
                            .putExtra("isOnline", notificationList[adapterPosition].senderId?.isOnline as Serializable?)
                            .putExtra("lastSeen", notificationList[adapterPosition].senderId?.lastSeen)
                            .putExtra("userName", notificationList[adapterPosition].senderId?.fullName)

                    )
                    11 -> {
                        // With two installments left, let the user choose between the current one and the full amount
                        if (notificationList[adapterPosition].leftInstallments == 2) {
                            val dialog = Dialog(context, R.style.CustomDialog)
                            dialog.setContentView(R.layout.dialog_chosse_payment_type)
                            // rbOne starts checked, so submitting without changing anything pays
                            // the current installment.
                            dialog.radioGroup.check(R.id.rbOne)

                            // With leftAmount1 = 50 and leftAmount = 120, the options read
                            // "Current installment : $50" and "Full amount : $120".
                            dialog.rbOne.text =
                                "Current installment : $" + notificationList[adapterPosition].leftAmount1

                            dialog.rbTwo.text =
                                "Full amount : $" + notificationList[adapterPosition].leftAmount

                            dialog.tvSubmit.setOnClickListener {
                                // bookingId comes from the notification's bookingId, and tripId
                                // comes from the nested trip.
                                val i = Intent(context, BaseActivity::class.java).putExtra(
                                    "check",
                                    "cardListing"
                                ).putExtra("bookingId", notificationList[adapterPosition].bookingId)
                                    .putExtra(
                                        "tripId",
                                        notificationList[adapterPosition].tripId?._id
                                    )
                                    .putExtra("type", notificationList[adapterPosition].type)
                                // The choice is read when Submit is tapped; picking rbTwo in the
                                // example above puts the string "120" as pendingPayment.
                                when (dialog.radioGroup.checkedRadioButtonId) {
                                    R.id.rbOne -> i.putExtra(
                                        "pendingPayment",
                                        notificationList[adapterPosition].leftAmount1.toString()
                                    )
                                    R.id.rbTwo -> i.putExtra(
                                        "pendingPayment",
                                        notificationList[adapterPosition].leftAmount.toString()
                                    )
                                }

                                context?.startActivity(i)
                                dialog.dismiss()
                            }

                            dialog.show()
                        } else {
                            // Any other installment count skips the dialog and goes straight to
                            // card listing with the full leftAmount as pendingPayment.
                            context?.startActivity(
                                Intent(context, BaseActivity::class.java).putExtra("check", "cardListing")
                                    .putExtra(
                                        "pendingPayment",
                                        notificationList[adapterPosition].leftAmount.toString()
                                    )
                                    .putExtra("bookingId", notificationList[adapterPosition].bookingId)
                                    .putExtra("tripId", notificationList[adapterPosition].tripId?._id)
                                    .putExtra("type", notificationList[adapterPosition].type)
                            )
                        }
                    }
                }
            }

            // The _id is read and reported before removeAt because afterwards the same index would
            // point at the following entry; notifyItemRemoved then updates only that row rather
            // than rebinding the whole list.
            itemView?.ivRemove?.setOnClickListener {
                listener.onNotificationRemove(notificationList[adapterPosition]._id)
                notificationList.removeAt(adapterPosition)
                notifyItemRemoved(adapterPosition)
            }
        }

        /**
         * Fills text and images for one content row; the type icon, and which of ivTrip or ivUser
         * is visible, are chosen by flag.
         */
        fun bind(notificationData: NotificationDataList): Unit = with(itemView) {
            tvMessage.text = notificationData.description
            // registrationDate is parsed with the backend date format, and its millisecond time is
            // handed to setTimeLamp along with tvTime.
            this.context.setTimeLamp(
                getDateFromFormat(
                    notificationData.registrationDate ?: "",
                    AppConstants.DATE_FORMAT_BACKEND
                ).time,
                tvTime
            )

            // Flags 2 and 3 show the sender's avatar, while the trip flags show the first entry of
            // the nested trip's tripImages list.
            when (notificationData.flag) {
                2, 3 -> {
                    ivType.setImageResource(R.drawable.ic_profile_inactive)
                    ivTrip.visibility = View.GONE
                    ivUser.visibility = View.VISIBLE
                    // The avatar is circle-cropped, and drawable_ring is shown until the image
                    // loads.
                    Glide.with(context).load(notificationData.senderId?.profilePicURL?.thumbnail)
                        .apply(
                            RequestOptions.circleCropTransform().placeholder(R.drawable.drawable_ring)
                        ).into(ivUser)
                }
                4 -> {
                    ivType.setImageResource(R.drawable.ic_heart_colourborder)
                    ivTrip.visibility = View.VISIBLE
                    ivUser.visibility = View.GONE
                    Glide.with(context).load(notificationData.tripId?.tripImages!![0].thumbnail)
                        .into(ivTrip)
                }
                5 -> {
                    ivType.setImageResource(R.drawable.ic_comment_colour)
                    ivTrip.visibility = View.VISIBLE
                    ivUser.visibility = View.GONE
                    Glide.with(context).load(notificationData.tripId?.tripImages!![0].thumbnail)
                        .into(ivTrip)
                }
                6 -> {
                    ivType.setImageResource(R.drawable.invite_small)
                    ivTrip.visibility = View.VISIBLE
                    ivUser.visibility = View.GONE
                    Glide.with(context).load(notificationData.tripId?.tripImages!![0].thumbnail)
                        .into(ivTrip)
                }
                7 -> {
                    ivType.setImageResource(R.drawable.ic_event_rejected)
                    ivTrip.visibility = View.VISIBLE
                    ivUser.visibility = View.GONE
                    Glide.with(context).load(notificationData.tripId?.tripImages!![0].thumbnail)
                        .into(ivTrip)
                }
                8, 10 -> {
                    ivType.setImageResource(R.drawable.ic_accepted)
                    ivTrip.visibility = View.VISIBLE
                    ivUser.visibility = View.GONE
                    Glide.with(context).load(notificationData.tripId?.tripImages!![0].thumbnail)
                        .into(ivTrip)
                }
                // Flag 11 marks a payment notification; its tap either opens the installment
                // dialog or goes to card listing.
                11 -> {
                    ivType.setImageResource(R.drawable.ic_payment)
                    ivTrip.visibility = View.VISIBLE
                    ivUser.visibility = View.GONE
                    Glide.with(context).load(notificationData.tripId?.tripImages!![0].thumbnail)
                        .into(ivTrip)
                }
                // Flag 13 reuses flag 7's rejected-event icon but, unlike 7, has no tap action.
                13 -> {
                    ivType.setImageResource(R.drawable.ic_event_rejected)
                    ivTrip.visibility = View.VISIBLE
                    ivUser.visibility = View.GONE
                    Glide.with(context).load(notificationData.tripId?.tripImages!![0].thumbnail)
                        .into(ivTrip)
                }
            }
        }
    }

}
