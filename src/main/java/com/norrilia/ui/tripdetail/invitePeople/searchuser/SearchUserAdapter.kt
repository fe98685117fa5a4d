/*
 * Lists user search results for a trip and lets each row send an invite to that trip. Rows read
 * straight from the list passed in, so whoever owns that list must notify the adapter after
 * changing it. A tap on an uninvited row's invite label calls apiInvite with that row's position.
 * On a successful response the item is marked invited and only that row is rebound, which switches
 * its label and stops further taps from sending. One loading dialog, built in init, covers each
 * request.
 */
package com.norrilia.ui.tripdetail.invitePeople.searchuser

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.norrilia.R
import com.norrilia.model.followunfollow.Follow
import com.norrilia.model.searchuser.SearchUserData
import com.norrilia.network.RetrofitClient
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.isNetworkActive

import java.util.ArrayList
import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * tripId is sent with every invite request this adapter makes.
 */
class SearchUserAdapter(
    val context: Context?,
    val list: ArrayList<SearchUserData>,
    val tripId: String
) :
    RecyclerView.Adapter<SearchUserAdapter.ViewHolder>() {

    private var loadingBox: LoadingDialog? = null

    init {
        // Throws if context is null, so the adapter must be given a non-null one; this single
        // dialog is reused for every invite request.
        loadingBox = LoadingDialog(context!!)

    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(list[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent?.context).inflate(
                R.layout.item_search_user,
                parent,
                false
            )
        )
    }

    override fun getItemCount() = list.size


    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        /**
         * Picks the label from isInvited, so an invited user shows text_invites and any other user
         * shows invite, then loads the thumbnail cropped to a circle with drawable_ring shown when
         * loading fails.
         */
        fun bind(searchUserData: SearchUserData): Target<Drawable> {
            if (searchUserData.isInvited) {
                itemView.findViewById<TextView>(R.id.tvInvite).text =
                    itemView.context.getString(R.string.text_invites)
            } else {
                itemView.findViewById<TextView>(R.id.tvInvite).text =
                    itemView.context.getString(R.string.invite)
            }
            itemView.findViewById<TextView>(R.id.tvUserName).text = searchUserData.fullName
            return Glide.with(itemView.context)
                .load(searchUserData.profilePicURL?.thumbnail)
                .apply(
                    RequestOptions.circleCropTransform()
                        .error(R.drawable.drawable_ring)
                )
                .into(itemView.findViewById<ImageView>(R.id.ivImage))
        }

        init {
            // The position is read when the click happens, not at bind time, so a recycled holder
            // acts on the row it currently shows; taps on rows already invited, or taps while
            // offline, send nothing.
            itemView?.findViewById<TextView>(R.id.tvInvite)?.setOnClickListener {
                if (!list[adapterPosition].isInvited) {
                    if (isNetworkActive(context!!))
                        apiInvite(list[adapterPosition]._id, adapterPosition)
                }
            }
        }
    }

    /**
     * userId must be non-null or this throws; the token comes from preferences and is empty if
     * none is stored.
     */
    fun apiInvite(userId: String?, adapterPosition: Int) {
        loadingBox?.setLoading(true)
        val map = HashMap<String, String>()
        map["tripId"] = tripId
        map["userId"] = userId!!
        map["invitedMode"] = "0"
        RetrofitClient.api.apiInviteToTrip(
            PrefsManager.get()
                .getString(AppConstants.APP_TOKEN, ""), map
        )
            .enqueue(object : Callback<Follow> {
                // A failed call only hides the dialog, leaving the row uninvited so it can be
                // tapped again.
                override fun onFailure(call: Call<Follow>?, t: Throwable?) {
                    loadingBox?.setLoading(false)
                }

                override fun onResponse(call: Call<Follow>?, response: Response<Follow>) {
                    if (response.isSuccessful) {
                        // Setting isInvited before notifyItemChanged makes the rebind show
                        // text_invites and makes the click listener skip this row from then on.
                        list[adapterPosition].isInvited = true
                        notifyItemChanged(adapterPosition)
                        Toast.makeText(
                            context,
                            context?.getString(R.string.msg_user_invited),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Runs for successful and non-successful responses alike; a non-successful one
                    // changes nothing else.
                    loadingBox?.setLoading(false)

                }
            })

    }
}
