package com.norrilia.ui.imageviewer

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norrilia.R
import com.norrilia.model.exploretrip.TripImagesItem

import kotlinx.android.synthetic.main.fragment_image_viewer.*

/**
 * Full-screen pager over a list of images and videos, opened through BaseActivity with
 * check = "imageViewer". The extras are "data", the list as Gson JSON, and "position", the index
 * to open on as a string.
 */
class ImageViewerFragment : Fragment() {
    private var adapter: ImageViewerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The "data" extra must be a JSON array of TripImagesItem, and arguments!! throws when
        // there are no extras.
        val images: ArrayList<TripImagesItem> = Gson().fromJson(arguments!!.getString("data", ""), object : TypeToken<ArrayList<TripImagesItem>>() {}.type)
        adapter = ImageViewerAdapter(images)
        // The adapter is set before currentItem, so the position has pages to land on.
        vpImages.adapter = adapter
        // Senders pass the position as a string, e.g. "2" opens on the third item.
        vpImages.currentItem = arguments!!.getString("position", "0").toInt()
    }

    override fun onResume() {
        super.onResume()
        // Videos follow the fragment's lifecycle: the current one pauses in onPause and carries on
        // here.
        adapter?.resume()
    }

    override fun onPause() {
        super.onPause()
        adapter?.pause()
    }
}
