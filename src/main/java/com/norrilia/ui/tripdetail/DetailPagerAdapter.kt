/*
 * ViewPager adapter that makes one page per entry in tripImages. An entry whose mediaType is
 * exactly "Image" loads its original URL. Any other entry loads its thumbnail and shows the play
 * icon over it. Tapping a page opens BaseActivity in image viewer mode with the tapped index and
 * the whole list as JSON. The page view itself serves as the page key, which is how
 * isViewFromObject and destroyItem recognise it.
 */
package com.norrilia.ui.tripdetail

import android.content.Context
import android.content.Intent
import android.support.v4.view.PagerAdapter
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.model.tripdetail.TripImagesItem

class DetailPagerAdapter(val context: Context?, val tripImages: ArrayList<TripImagesItem>) : PagerAdapter() {
    /**
     * A null context makes this cast fail, so the adapter cannot be built without a context.
     */
    private val mLayoutInflater: LayoutInflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val itemView = mLayoutInflater.inflate(R.layout.item_pager_upcoming, container, false)
        // PagerAdapter requires instantiateItem to add its page to the container itself.
        container.addView(itemView)

        // The comparison is case-sensitive, so "image" or a null mediaType takes the thumbnail
        // branch with the play icon.
        if (tripImages[position].mediaType.equals("Image", false)) {
            Glide.with(context).load(tripImages[position].original).into(itemView.findViewById<ImageView>(R.id.ivImage))
            itemView.findViewById<ImageView>(R.id.ivPlay).visibility = View.GONE
        } else {
            itemView.findViewById<ImageView>(R.id.ivPlay).visibility = View.VISIBLE
            Glide.with(context).load(tripImages[position].thumbnail).into(itemView.findViewById<ImageView>(R.id.ivImage))

        }

        //listening to image click
        itemView.setOnClickListener {
            // position is captured per page, so the viewer gets the tapped index as a string, for
            // example "2", along with the full list serialized by Gson.
            itemView.context.startActivity(Intent(itemView.context, BaseActivity::class.java)
                    .putExtra("check", "imageViewer")
                    .putExtra("position", position.toString())
                    .putExtra("data", Gson().toJson(tripImages)))
            (itemView.context as AppCompatActivity).overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        }

        // The returned view is the key that isViewFromObject compares and destroyItem removes.
        return itemView
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return tripImages.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
