/*
 * Shows a list of trip invitations, each with the trip's title and thumbnail and the inviter's
 * name and circular profile picture; rows flagged is_loader show only a paging indicator instead.
 * Tapping View opens BaseActivity with check "tripDetail" and the trip id. Tapping Remove, when
 * the network is active, sends apiRemoveInvite with the saved app token, the trip id and "false".
 * On a successful response the row is dropped from listData, which is the caller's own list, and
 * its removal is animated. A LoadingDialog built at construction is shown during that call and
 * hidden whether it succeeds or fails.
 */
package com.norrilia.ui.home.adapter

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.model.followunfollow.Follow
import com.norrilia.model.invitedlist.InvitedDatum
import com.norrilia.network.RetrofitClient
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.isNetworkActive
import kotlinx.android.synthetic.main.item_trip_invites.view.*

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * context must be non-null, because both the init block and the Remove click assert it with !!.
 */
class TripInvitesAdapter(val context: Context?, val listData: ArrayList<InvitedDatum>) : RecyclerView.Adapter<TripInvitesAdapter.ViewHolder>() {
    private var loadingBox: LoadingDialog? = null

    init {
        loadingBox = LoadingDialog(context!!)
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // The loader row that TopInvitesFragment appends after a full page shows only the paging indicator
        holder?.itemView?.paging?.visibility = if (listData[position].is_loader) View.VISIBLE else View.GONE
        holder?.itemView?.llContent?.visibility = if (listData[position].is_loader) View.GONE else View.VISIBLE
        // Loader rows skip bind, so their name and image views are not filled.
        if (!listData[position].is_loader) holder?.bind(listData[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_trip_invites, parent, false))
    }

    /**
     * One listener instance serves both buttons, and onClick dispatches on the clicked view's id.
     */
    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            itemView?.tvView?.setOnClickListener(this)
            itemView?.tvRemove?.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.tvView -> {
                    // The position is read at click time, so it reflects any rows removed earlier.
                    itemView.context.startActivity(Intent(itemView.context, BaseActivity::class.java).putExtra("check", "tripDetail").putExtra("id", listData[adapterPosition]._id))
                    (itemView.context as AppCompatActivity).overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                }
                R.id.tvRemove -> {
                    // With no active network the tap does nothing: no dialog and no request.
                    if (context!!.isNetworkActive()) {
                        apiRemoveInvite(listData[adapterPosition]._id, adapterPosition)
                    }
                }
            }
        }

        /**
         * Returns the Glide target of the profile picture load; the trip image load runs the same
         * way, but its target is not returned.
         */
        fun bind(invitedDatum: InvitedDatum): Target<Drawable> {

            itemView.tvName.text = invitedDatum.title
            itemView.tvUserName.text = invitedDatum.invitedBy?.fullName

            Glide.with(itemView.context)
                    .load(invitedDatum.tripImages?.thumbnail)
                    .into(itemView.ivImage)


            // circleCropTransform crops the avatar to a circle, and drawable_ring is shown if the
            // load fails.
            return Glide.with(itemView.context)
                    .load((invitedDatum.invitedBy?.profilePicURL)?.thumbnail)
                    .apply(RequestOptions.circleCropTransform()
                            .error(R.drawable.drawable_ring)).into(itemView.ivUserImage)

        }
    }


    /**
     * Shows the dialog and then enqueues the request, so Retrofit calls back later; the token
     * defaults to an empty string when none is stored, and tripId is asserted non-null.
     */
    private fun apiRemoveInvite(tripId: String?, adapterPosition: Int) {
        if (loadingBox != null) {
            loadingBox?.setLoading(true)
        }
        val api = RetrofitClient.api
        val token = PrefsManager.get().getString(AppConstants.APP_TOKEN, "")
        val call = api.apiRemoveInvite(token, tripId!!, "false")
        call.enqueue(object : Callback<Follow> {
            override fun onResponse(call: Call<Follow>?, response: Response<Follow>) {
                // Only a successful response removes the row and shows the toast; any other
                // response just hides the dialog.
                if (response.isSuccessful) {
                    listData.removeAt(adapterPosition)
                    notifyItemRemoved(adapterPosition)
                    Toast.makeText(context, context?.getString(R.string.msg_removed), Toast.LENGTH_SHORT)
                            .show()
                }
                if (loadingBox != null) {
                    loadingBox?.setLoading(false)
                }
            }

            // On a network error the list stays unchanged, and only the dialog is hidden.
            override fun onFailure(call: Call<Follow>?, t: Throwable?) {
                if (loadingBox != null) {
                    loadingBox?.setLoading(false)
                }

            }
        })
    }

}
