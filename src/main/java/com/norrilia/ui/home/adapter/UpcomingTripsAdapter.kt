/*
 * Shows a list of upcoming trips as cards, each with a paged strip of trip images and an
 * indicator, a horizontal row of attendees, counts, price, dates, spots left, like and save icons,
 * and the organizer's avatar loaded with Glide. The inner ViewHolder registers itself once as
 * click listener for six views, and bind refills every field on each rebind. Like and save taps
 * change the shared UpcomingItem and the icon at once, then send a Retrofit request whose response
 * and failure are both ignored, so the local change is never rolled back. Comment taps go to the
 * caller's listener, and body and card taps start activities.
 */
package com.norrilia.ui.home.adapter

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.base.BaseWithoutAnimationActivity
import com.norrilia.model.LikePojo
import com.norrilia.model.UserData
import com.norrilia.model.exploretrip.GoingData
import com.norrilia.model.exploretrip.UpcomingItem
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.checkLoginStatus
import com.norrilia.utils.getDateFromFormat
import com.norrilia.utils.getFormatFromDate
import com.norrilia.utils.isNetworkActive

import java.util.ArrayList

import me.relex.circleindicator.CircleIndicator

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpcomingTripsAdapter(val context: Context?, val upcoming: ArrayList<UpcomingItem>, val listener: OnItemClickListener) : RecyclerView.Adapter<UpcomingTripsAdapter.ViewHolder>() {
    /**
     * Read once when the adapter is built and never reloaded; it is used only to tell whether a
     * card's organizer is the stored user.
     */
    private var userData : UserData? = PrefsManager.get().getObject(AppConstants.USER_DATA, UserData::class.java)

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_upcoming_trips, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(upcoming[position])
    }

    override fun getItemCount(): Int {
        return upcoming.size
    }

    /**
     * Declared inner so it can reach upcoming, context, listener, userData and the two request
     * helpers of the adapter.
     */
    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * Listeners are attached once per holder, not per bind; onClick reads adapterPosition at
         * tap time, so one listener serves whatever item is bound later.
         */
        init {
            itemView?.findViewById<ImageView>(R.id.ivComment)?.setOnClickListener(this)
            itemView?.findViewById<ImageView>(R.id.ivLike)?.setOnClickListener(this)
            itemView?.findViewById<ImageView>(R.id.ivSaved)?.setOnClickListener(this)
            itemView?.findViewById<RelativeLayout>(R.id.rlClickMe)?.setOnClickListener(this)
            itemView?.findViewById<ImageView>(R.id.ivMenu)?.setOnClickListener(this)
            itemView?.findViewById<CardView>(R.id.card)?.setOnClickListener(this)
        }

        /**
         * Requires tripImages and going to be non-null ArrayLists, because of the casts. It
         * returns Glide's target for the avatar, which onBindViewHolder discards.
         */
        fun bind(upcomingItem: UpcomingItem): Target<Drawable> {
            // Tapping a pager image behaves like tapping the trip body
            itemView.findViewById<ViewPager>(R.id.viewPager).adapter = UpcomingPagerAdapter(itemView.context, upcomingItem.tripImages as ArrayList<com.norrilia.model.exploretrip.TripImagesItem>,object :UpcomingPagerAdapter.OnItemClickListener{
                override fun onItemClick() {
                    itemView.findViewById<RelativeLayout>(R.id.rlClickMe).performClick()
                }
            })
            // Bound after the new pager adapter is set, so the dots reflect this item's page
            // count.
            itemView.findViewById<CircleIndicator>(R.id.indicator).setViewPager(itemView.findViewById(R.id.viewPager))
            // Padding of 40 raw pixels on each side, with clipping off, lets the neighbouring
            // pages show at the edges. The 20 pixel page margin spaces them apart.
            itemView.findViewById<ViewPager>(R.id.viewPager).setPadding(40, 0, 40, 0)
            itemView.findViewById<ViewPager>(R.id.viewPager).clipToPadding = false
            itemView.findViewById<ViewPager>(R.id.viewPager).pageMargin = 20
            itemView.findViewById<RecyclerView>(R.id.rvPeople).layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            itemView.findViewById<RecyclerView>(R.id.rvPeople).adapter = PeopleAdapter(itemView.context, upcomingItem.going as ArrayList<GoingData>)
            itemView.findViewById<TextView>(R.id.tvTripName).text = upcomingItem.title
            itemView.findViewById<TextView>(R.id.tvName).text = upcomingItem.createdBy?.fullName
            // The same "N Likes ·" format is rebuilt in the ivLike branch of onClick; change both
            // together.
            itemView.findViewById<TextView>(R.id.tvLike).text = upcomingItem.likedBy.toString() + " Likes \u00b7"
            itemView.findViewById<TextView>(R.id.tvComment).text = " " + upcomingItem.comments.toString() + " Comments"
            itemView.findViewById<TextView>(R.id.tvGoing).text = upcomingItem.going?.size.toString() + " " + itemView.context.getString(R.string.text_going)
            // minPrice is a numeric string. "%,d" groups thousands, so "12500" is shown as
            // "$12,500".
            itemView.findViewById<TextView>(R.id.tvPrice).text = "$" + String.format("%,d", upcomingItem.minPrice?.toLong())
            // Only the exact string "0" hides the price. INVISIBLE keeps its space so the layout
            // does not shift.
            if (upcomingItem.minPrice == "0") {
                itemView.findViewById<TextView>(R.id.tvPrice).visibility = View.INVISIBLE
            }else{
                itemView.findViewById<TextView>(R.id.tvPrice).visibility = View.VISIBLE
            }

            // Both dates must be non-null. Each is parsed with the backend format and shown as
            // full month name, two-digit day and four-digit year, joined by " - ".
            itemView.findViewById<TextView>(R.id.tvPeriod).text = getFormatFromDate(getDateFromFormat(upcomingItem.startDate!!,AppConstants.DATE_FORMAT_BACKEND), "MMMM dd, yyyy") + " - " + getFormatFromDate(getDateFromFormat(upcomingItem.endDate!!,AppConstants.DATE_FORMAT_BACKEND), "MMMM dd, yyyy")
            // Only exactly 0 shows the closed text; any other value is printed as a count of spots
            // left.
            if (upcomingItem.spotLeft == 0) {
                itemView.findViewById<TextView>(R.id.tvLeft).text = itemView.context.getString(R.string.text_closed)
            } else {
                itemView.findViewById<TextView>(R.id.tvLeft).text = upcomingItem.spotLeft.toString() + " " + itemView.context.getString(R.string.text_sport_left)
            }
            // A null isLiked is shown as not liked.
            if (upcomingItem.isLiked == true) {
                itemView.findViewById<ImageView>(R.id.ivLike).setImageResource(R.drawable.ic_heart_fill)
            } else {
                itemView.findViewById<ImageView>(R.id.ivLike).setImageResource(R.drawable.ic_heart_darkborder)
            }
            // Only an explicit false shows the empty save icon, so a null isSaved is shown as
            // saved.
            if (upcomingItem.isSaved == false) {
                itemView.findViewById<ImageView>(R.id.ivSaved).setImageResource(R.drawable.ic_save_darkborder)
            } else {
                itemView.findViewById<ImageView>(R.id.ivSaved).setImageResource(R.drawable.ic_save_fill)
            }

            return Glide.with(itemView.context).load(upcomingItem.createdBy?.profilePicURL?.thumbnail).apply(RequestOptions.circleCropTransform().placeholder(R.drawable.drawable_ring)).into(itemView.findViewById<ImageView>(R.id.ivOrganizer))
        }

        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.ivComment -> {
                    // Commenting checks login only, not the network.
                    if(context!=null&&checkLoginStatus(context)){
                        listener.onItemClick(upcoming[adapterPosition])
                    }
                }
                R.id.ivLike -> {
                    if (context != null && isNetworkActive(context) && checkLoginStatus(context)) {
                        // The let block toggles isLiked, swaps the icon and returns likedBy minus
                        // or plus one. The also block writes that value back so a later rebind
                        // shows the same count. Example: liked with 7 gives 6 and "6 Likes ·". A
                        // null likedBy stays null.
                        itemView.findViewById<TextView>(R.id.tvLike).text = (upcoming[adapterPosition].likedBy).let {
                            if (upcoming[adapterPosition].isLiked == true) {
                                upcoming[adapterPosition].isLiked = false
                                itemView.findViewById<ImageView>(R.id.ivLike).setImageResource(R.drawable.ic_heart_darkborder)
                                it?.minus(1)
                            } else {
                                upcoming[adapterPosition].isLiked = true
                                itemView.findViewById<ImageView>(R.id.ivLike).setImageResource(R.drawable.ic_heart_fill)
                                it?.plus(1)
                            }
                        }.also { upcoming[adapterPosition].likedBy = it }.toString() + " " + "Likes \u00b7"
                        // isLiked was just set by the let block, so the !! operates on a non-null
                        // value. A missing _id is sent as an empty string.
                        apiLikeFeed(upcoming[adapterPosition].isLiked!!, upcoming[adapterPosition]._id ?: "")
                    }
                }
                R.id.ivSaved -> {
                    if (context != null && isNetworkActive(context) && checkLoginStatus(context)) {
                        // A null isSaved falls into the else branch and is turned into saved.
                        if (upcoming[adapterPosition].isSaved == true) {
                            itemView.findViewById<ImageView>(R.id.ivSaved).setImageResource(R.drawable.ic_save_darkborder)
                                    upcoming[adapterPosition].isSaved = false
                            apiSavedTrip(false, upcoming[adapterPosition]._id ?: "")
                        } else {
                            itemView.findViewById<ImageView>(R.id.ivSaved).setImageResource(R.drawable.ic_save_fill)
                            upcoming[adapterPosition].isSaved = true
                            apiSavedTrip(true, upcoming[adapterPosition]._id ?: "")
                        }
                    }
                }
                R.id.rlClickMe -> {
                    // Opens BaseActivity with check "tripDetail" and the trip id. The next line
                    // casts the view's context, which must therefore be an AppCompatActivity.
                    itemView.context.startActivity(Intent(itemView.context, BaseActivity::class.java).putExtra("check", "tripDetail").putExtra("id", upcoming[adapterPosition]._id))
                    (itemView.context as AppCompatActivity).overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                }
                R.id.card -> {
                    // Shared-element transition on the organizer avatar, using the profile string
                    // as the transition name.
                    val activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(itemView.context as AppCompatActivity, itemView.findViewById<ImageView>(R.id.ivOrganizer), itemView.context.getString(R.string.profile))
                    // The null check keeps a missing creator id from matching a missing stored
                    // user id. Otherwise the other-profile screen gets the creator's id and
                    // thumbnail.
                    if (upcoming[adapterPosition].createdBy?._id != null && upcoming[adapterPosition].createdBy?._id == userData?._id) {
                        (itemView.context as AppCompatActivity).startActivity(Intent(context, BaseWithoutAnimationActivity::class.java).putExtra("check", "profileDetail"), activityOptions.toBundle())

                    } else {
                        (itemView.context as AppCompatActivity).startActivity(Intent(context, BaseWithoutAnimationActivity::class.java).putExtra("check", "otherProfileDetail").putExtra("userId", upcoming[adapterPosition].createdBy?._id).putExtra("userImage", upcoming[adapterPosition].createdBy?.profilePicURL?.thumbnail), activityOptions.toBundle())
                    }
                }
            }
        }
    }

    /**
     * Turns the flag into the string "true" or "false" and sends it with the stored token, which
     * defaults to empty. Both callbacks are empty because the UI was already changed before the
     * call.
     */
    private fun apiLikeFeed(like: Boolean, _id: String) {
        var check = "false"
        if (like) {
            check = "true"
        }
        RetrofitClient.api.apiLikeUnlikeTrip(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), _id, check).enqueue(object : Callback<LikePojo> {
            override fun onFailure(call: Call<LikePojo>, t: Throwable) {
            }

            override fun onResponse(call: Call<LikePojo>, response: Response<LikePojo>) {
            }
        })
    }
    /**
     * Same pattern as apiLikeFeed but for saving a trip, and it also expects a LikePojo response.
     */
    private fun apiSavedTrip(save: Boolean, _id: String) {
        var check = "false"
        if (save) {
            check = "true"
        }
        RetrofitClient.api.apiSavedTrip(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), _id, check).enqueue(object : Callback<LikePojo> {
            override fun onFailure(call: Call<LikePojo>, t: Throwable) {
            }

            override fun onResponse(call: Call<LikePojo>, response: Response<LikePojo>) {
            }
        })
    }
    /**
     * Implemented by the adapter's creator. It is called with the tapped item only after the login
     * check passes.
     */
    interface OnItemClickListener{
        fun onItemClick(item:UpcomingItem)
    }
}
