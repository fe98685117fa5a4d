package com.norrilia.ui.imageviewer

import android.net.Uri
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView

import com.bumptech.glide.Glide
import com.norrilia.R
import com.norrilia.model.exploretrip.TripImagesItem

/**
 * One page per item. As in the other trip pagers, only a mediaType of exactly "Image" is a
 * picture; any other item is a video, played from its original URL while its page is the current
 * one.
 */
class ImageViewerAdapter(val images: ArrayList<TripImagesItem>) : PagerAdapter() {
    // The video of the current page, or null when the current page is a picture.
    private var current: VideoView? = null

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = LayoutInflater.from(container.context).inflate(R.layout.item_image_viewer, container, false)
        container.addView(itemView)
        val ivImage = itemView.findViewById<ImageView>(R.id.ivImage)

        // Case matters here: "image" in lower case falls to the video branch.
        if (images[position].mediaType.equals("Image", false)) {
            Glide.with(container.context).load(images[position].original).into(ivImage)
        } else {
            // The thumbnail covers the video until it is ready to play.
            Glide.with(container.context).load(images[position].thumbnail).into(ivImage)
            val videoView = itemView.findViewById<VideoView>(R.id.videoView)
            videoView.visibility = View.VISIBLE
            videoView.setMediaController(MediaController(container.context))
            videoView.setOnPreparedListener { ivImage.visibility = View.GONE }
            videoView.setVideoURI(Uri.parse(images[position].original))
        }
        // The view itself serves as the page key, matched by isViewFromObject.
        return itemView
    }

    /**
     * Called by the pager with the page now shown: the previous page's video is paused and this
     * page's video, if any, starts.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        // Every page inflates a videoView, but only video pages make it visible. Its visibility is
        // what marks a page as a video.
        val videoView = (`object` as View).findViewById<VideoView>(R.id.videoView)
        val video = if (videoView.visibility == View.VISIBLE) videoView else null
        // The pager calls this again and again for the same page. Returning here stops a playing
        // video from being paused and started over.
        if (video == current) return
        current?.pause()
        current = video
        current?.start()
    }

    fun resume() {
        current?.start()
    }

    fun pause() {
        current?.pause()
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val videoView = (`object` as View).findViewById<VideoView>(R.id.videoView)
        // Clearing current means resume() never starts the video of a page that is gone.
        if (videoView == current) current = null
        // Releases the page's media player, if it had one.
        videoView.stopPlayback()
        container.removeView(`object`)
    }
}
