/*
 * Shows a list of trips of one type as rows with title, date range, booked count and thumbnail,
 * and handles the actions on each row. Tapping a row opens BaseActivity with "tripDetail". The
 * menu icon opens a bottom sheet. Its delete action calls the cancel endpoint and removes the row.
 * Its edit action either opens "checkList" (type "4") or first fetches the trip detail and then
 * opens "editTrip" with that detail as JSON. All rows share one loading dialog, which each call
 * turns on before the request and off in every callback.
 */
package com.norrilia.ui.home.myprofile.mytrips

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.design.widget.BottomSheetDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.model.LikePojo
import com.norrilia.model.UserData
import com.norrilia.model.mytrips.UpcomingItem
import com.norrilia.model.tripdetail.TripDetail
import com.norrilia.network.RetrofitClient
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.getDateFromFormat
import com.norrilia.utils.getFormatFromDate
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack

import kotlinx.android.synthetic.main.bottom_dialog_trip.*
import kotlinx.android.synthetic.main.item_my_trip.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * type is compared with the string "4" in the menu handlers and parsed with toInt in bind, so it
 * must be numeric text; itemList is cast to ArrayList when a trip is cancelled, so it must be a
 * mutable ArrayList.
 */
class MyTripAdapter(
    val context: Context?, val itemList: List<UpcomingItem>, val type: String
) : RecyclerView.Adapter<MyTripAdapter.ViewHolder>()
{
    /**
     * Read once when the adapter is built; bind compares each item's createdBy with this user's
     * _id.
     */
    private var user: UserData? = PrefsManager.get().getObject(AppConstants.USER_DATA, UserData::class.java)
    /**
     * One dialog for the whole adapter; context is force-unwrapped here, so construction needs a
     * non-null context.
     */
    private var loadingBox: LoadingDialog? = LoadingDialog(context!!)

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder
    {
        return ViewHolder(
            LayoutInflater.from(parent?.context).inflate(R.layout.item_my_trip, parent, false)
        )
    }

    override fun getItemCount(): Int
    {
        return itemList.size
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int)
    {
        holder?.bind(itemList[position])
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView)
    {
        /**
         * Posts a map holding only "tripId". On success it opens the edit screen with the response
         * data serialized by Gson; on an HTTP error it shows the parsed error body.
         */
        fun apiTripDetail(id: String)
        {
            val pojo = HashMap<String, String>()
            pojo["tripId"] = id

            loadingBox?.setLoading(true)
            RetrofitClient.api.apiTripDetail(pojo).enqueue(object : Callback<TripDetail>
            {
                override fun onResponse(
                    call: Call<TripDetail>?, response: Response<TripDetail>
                )
                {
                    if (response.isSuccessful)
                    {
                        // The "id" extra is taken from the row's position when the response
                        // arrives, not from the id argument.
                        itemView.context.startActivity(
                            Intent(itemView.context, BaseActivity::class.java).putExtra("check", "editTrip")
                                .putExtra("tripData", Gson().toJson(response.body()?.data))
                                .putExtra("id", itemList[adapterPosition]._id)
                        )
                    } else
                    {
                        if (context != null)
                        {
                            displayApiError(context, response.errorBody(), itemView)
                        }
                    }
                    // Runs after both the success and error branches, so the dialog closes for
                    // every HTTP response.
                    loadingBox?.setLoading(false)
                }

                override fun onFailure(call: Call<TripDetail>?, t: Throwable?)
                {
                    loadingBox?.setLoading(false)
                    itemView?.showSnack(R.string.sww_error)
                }
            })
        }


        /**
         * Sends the stored app token, which is an empty string if none is saved, together with the
         * trip id.
         */
        fun apiCancelTrip(_id: String)
        {
            loadingBox?.setLoading(true)

            RetrofitClient.api
                .apiCancelCreatorTrip(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), _id)
                .enqueue(object : Callback<LikePojo>
                {
                    override fun onResponse(call: Call<LikePojo>, response: Response<LikePojo>)
                    {
                        // On success the item is removed from the backing list before
                        // notifyItemRemoved, so getItemCount already reflects the removal when the
                        // RecyclerView animates it.
                        if (response.isSuccessful)
                        {
                            (itemList as ArrayList<UpcomingItem>).removeAt(adapterPosition)
                            notifyItemRemoved(adapterPosition)
                        } else
                        {
                            if (context != null)
                            {
                                displayApiError(context, response.errorBody(), itemView)
                            }
                        }
                        loadingBox?.setLoading(false)
                    }

                    override fun onFailure(call: Call<LikePojo>, t: Throwable)
                    {
                        loadingBox?.setLoading(false)
                        itemView?.showSnack(R.string.sww_error)
                    }
                })
        }

        init
        {
            // Opens trip detail for the tapped row and then applies the slide transition on the
            // hosting activity.
            itemView?.rlClickMe?.setOnClickListener {
                itemView.context.startActivity(
                    Intent(itemView.context, BaseActivity::class.java).putExtra("check", "tripDetail")
                        .putExtra("id", itemList[adapterPosition]._id)
                )
                (context as AppCompatActivity).overridePendingTransition(
                    R.anim.slide_in, R.anim.slide_out
                )
            }
            itemView?.ivMenu?.setOnClickListener {

                val bottomSheet = BottomSheetDialog(itemView.context, R.style.CustomDialog)
                bottomSheet.setContentView(R.layout.bottom_dialog_trip)
                // Delete starts visible and is hidden for every type except "4".
                bottomSheet.tvDel.visibility = View.VISIBLE

                if (type != "4")
                {
                    bottomSheet.tvDel.visibility = View.GONE
                }
                bottomSheet.tvDel.setOnClickListener {
                    // Without a context or an active network no request is sent, but the sheet
                    // still closes.
                    if (context != null && isNetworkActive(context))
                    {
                        apiCancelTrip(itemList[adapterPosition]._id!!)
                    }
                    bottomSheet.dismiss()
                }
                bottomSheet.tvEdit.setOnClickListener {
                    // Skips the action if the row has left the adapter, for example after a cancel
                    // removed it.
                    if (adapterPosition != RecyclerView.NO_POSITION)
                    {
                        // Type "4" goes straight to the checklist screen; other types need the
                        // detail fetched first, and that screen opens only when the request
                        // succeeds.
                        if (type == "4")
                        {
                            itemView.context.startActivity(
                                Intent(
                                    itemView.context, BaseActivity::class.java
                                ).putExtra("check", "checkList")
                                    .putExtra("id", itemList[adapterPosition]._id)
                            )

                        } else
                        {
                            if (context != null && isNetworkActive(context))
                            {
                                apiTripDetail(itemList[adapterPosition]._id!!)
                            }
                        }
                        (context as AppCompatActivity).overridePendingTransition(
                            R.anim.slide_in, R.anim.slide_out
                        )
                    }
                    bottomSheet.dismiss()
                }
                bottomSheet.show()
            }
        }

        /**
         * Returns Glide's target for the thumbnail; onBindViewHolder ignores the return value.
         */
        fun bind(upcomingItem: UpcomingItem): Target<Drawable>
        {
            // Menu visibility by type: for 1 or 2 it shows the edit icon only when the current
            // user created the trip; for 4 it is always shown; any other numeric type hides it.
            // For example, type "2" with createdBy "a" and user _id "b" hides it.
            if (type.toInt() == 1 || type.toInt() == 2)
            {
                if (upcomingItem.createdBy == user?._id)
                {
                    itemView.ivMenu.visibility = View.VISIBLE
                    itemView.ivMenu.setImageResource(R.drawable.ic_edit)
                } else
                {
                    itemView.ivMenu.visibility = View.GONE
                }
            } else if (type.toInt() == 4)
            {
                itemView.ivMenu.visibility = View.VISIBLE
            } else
            {
                itemView.ivMenu.visibility = View.GONE
            }

            itemView.tvHotelName.text = upcomingItem.title
            // Both dates are parsed with the backend format and shown as day and short month, for
            // example "05 Mar - 09 Mar"; both must be non-null.
            itemView.tvDate.text =
                getFormatFromDate(getDateFromFormat(upcomingItem.startDate!!, AppConstants.DATE_FORMAT_BACKEND), "dd MMM") + " - " +
                        getFormatFromDate(
                            getDateFromFormat(upcomingItem.endDate!!, AppConstants.DATE_FORMAT_BACKEND), "dd MMM"
                        )
            // Shows the going count followed by the localized booked label, for example "3
            // booked".
            itemView.tvBooked.text = "${upcomingItem.going} ${itemView.context.getString(R.string.text_booked)}"

            return Glide.with(itemView.context).load(upcomingItem.tripImages?.thumbnail).into(itemView.ivHotel)
        }
    }
}
