/*
 * Lists trending trips, binding the organizer avatar, title, name and trip thumbnail into each
 * recycled row. The stored user is read once at construction and is used only to decide whose
 * profile a card tap opens. A tap on the row opens the trip detail in BaseActivity. A tap on the
 * card opens BaseWithoutAnimationActivity with a shared-element transition on the organizer image.
 * Both handlers read adapterPosition when the tap happens, and both cast the row's context to
 * AppCompatActivity.
 */
package com.norrilia.ui.home.adapter

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.base.BaseWithoutAnimationActivity
import com.norrilia.model.UserData
import com.norrilia.model.exploretrip.TrendingItem
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import kotlinx.android.synthetic.main.item_trending_trips.view.*

class TrendingTripsAdapter(val context: Context?, val trending: ArrayList<TrendingItem>) : RecyclerView.Adapter<TrendingTripsAdapter.ViewHolder>() {

    // Read only when the adapter is built, so a change to the stored user after that does not
    // affect the own-profile check.
    private var userData: UserData? = PrefsManager.get().getObject(AppConstants.USER_DATA, UserData::class.java)

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // With a null holder nothing is bound.
        holder?.bind(trending[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_trending_trips, parent, false))
    }

    override fun getItemCount(): Int = trending.size

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView?.setOnClickListener {
                itemView.context.startActivity(Intent(itemView.context, BaseActivity::class.java)
                        .putExtra("check", "tripDetail")
                        .putExtra("id", trending[adapterPosition]._id)
                )
                (itemView.context as AppCompatActivity).overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            }
            // Opens the own profile when the organizer is the current user, otherwise the organizer's profile.
            itemView?.card?.setOnClickListener {
                // The transition name comes from R.string.profile. The opened screen needs a view
                // with the same name for the avatar to animate across.
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(itemView.context as AppCompatActivity,
                        itemView.ivOrganizer, itemView.context.getString(R.string.profile))
                // The explicit null check stops a trip with no creator id from counting as the
                // current user's trip when userData or its id is also null, because null == null
                // would be true.
                if (trending[adapterPosition].createdBy?._id != null && trending[adapterPosition].createdBy?._id == userData?._id) {
                    (itemView.context as AppCompatActivity).startActivity(Intent(context, BaseWithoutAnimationActivity::class.java).putExtra("check", "profileDetail"), options.toBundle())
                } else {
                    (itemView.context as AppCompatActivity).startActivity(Intent(context, BaseWithoutAnimationActivity::class.java)
                            .putExtra("check", "otherProfileDetail").putExtra("userId", trending[adapterPosition].createdBy?._id)
                            .putExtra("userImage", trending[adapterPosition].createdBy?.profilePicURL?.thumbnail), options.toBundle())
                }
            }
        }

        fun bind(trendingItem: TrendingItem): Target<Drawable> {

            // circleCropTransform crops the avatar to a circle, and the ring drawable is shown
            // while it loads.
            Glide.with(itemView.context).load(trending[adapterPosition].createdBy?.profilePicURL?.thumbnail)
                    .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.drawable_ring))
                    .into(itemView.ivOrganizer)
            itemView.tvTitle.text = trendingItem.title
            itemView.tvName.text = trendingItem.fullName
            // The match is case-sensitive, so null or other spellings load the plain thumbnail
            // instead of thumbnail300. The returned Glide target is ignored by onBindViewHolder.
            return if (trendingItem.tripImages?.mediaType.equals("Image", false)) {
                Glide.with(itemView.context).load(trendingItem.tripImages?.thumbnail300).into(itemView.ivTrip)
            } else {
                Glide.with(itemView.context).load(trendingItem.tripImages?.thumbnail).into(itemView.ivTrip)
            }
        }
    }
}
