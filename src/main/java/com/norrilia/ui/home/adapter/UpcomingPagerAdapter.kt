/*
 * Feeds a pager with one page per trip media item, each page showing a thumbnail loaded by Glide
 * and a play icon for items that are not images. instantiateItem inflates a page, adds it to the
 * container and returns that same View as the page key. isViewFromObject matches pages against
 * that key, and destroyItem casts it back to a View to remove it. The item list is the one passed
 * in, not a copy, and getCount reads its size on each call.
 */
package com.norrilia.ui.home.adapter

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.norrilia.R
import com.norrilia.model.exploretrip.TripImagesItem

class UpcomingPagerAdapter(
    val context: Context,
    val tripImages: ArrayList<TripImagesItem>,
    val listener: OnItemClickListener
) : PagerAdapter() {
    private val mLayoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Opens videoPath with a retriever and returns a representative frame as a Bitmap. Any
     * Exception is rethrown as a Throwable that carries its message. The retriever is released in
     * finally, on both the success and the failure path.
     */
    @Throws(Throwable::class)
    fun retriveVideoFrameFromVideo(videoPath: String): Bitmap? {
        var mediaMetadataRetriever: MediaMetadataRetriever? = null
        return try {
            mediaMetadataRetriever = MediaMetadataRetriever()
            if (Build.VERSION.SDK_INT >= 14) mediaMetadataRetriever.setDataSource(
                videoPath,
                HashMap<String, String>()
            ) else mediaMetadataRetriever.setDataSource(videoPath)
            mediaMetadataRetriever.frameAtTime
        } catch (e: Exception) {
            e.printStackTrace()
            throw Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)" + e.message)
        } finally {
            mediaMetadataRetriever?.release()
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = mLayoutInflater.inflate(R.layout.item_pager_upcoming, container, false)
        container.addView(itemView)
        // Only the exact string "Image" takes this branch and uses thumbnail300. Any other
        // mediaType is shown as a video, using thumbnail with the play icon visible.
        if (tripImages[position].mediaType.equals("Image")) {
            Glide.with(context).load(tripImages[position].thumbnail300)
                .into(itemView.findViewById<ImageView>(R.id.ivImage))
            itemView.findViewById<ImageView>(R.id.ivPlay).visibility = View.GONE
        } else {
            itemView.findViewById<ImageView>(R.id.ivPlay).visibility = View.VISIBLE
            Glide.with(context).load(tripImages[position].thumbnail)
                .into(itemView.findViewById<ImageView>(R.id.ivImage))
        }
        // The click passes no position, so the listener cannot tell which page was tapped.
        itemView.setOnClickListener { listener.onItemClick() }
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return tripImages.size
    }

    interface OnItemClickListener {
        fun onItemClick()
    }

}
