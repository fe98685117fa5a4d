/*
 * Shows the hotels in a trip's packages, with one row per PackagesData and that package's rooms
 * listed in a nested RecyclerView run by TripPackageInsideAdapter. bind fills the hotel number,
 * name and image, shows a divider only under the last row, and calls getDayCount to write the
 * night count. getDayCount and the image click handler both read the package back from list by
 * adapterPosition instead of using the bound object. getDayCount also writes into the cal and
 * dayCount fields, which belong to the adapter and are shared by every holder.
 */
package com.norrilia.ui.tripdetail

import android.content.Context
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.base.BaseActivity
import com.norrilia.model.tripdetail.PackagesData
import com.norrilia.model.tripdetail.RoomData
import com.norrilia.model.tripdetail.TripImagesItem
import com.norrilia.utils.AppConstants
import com.norrilia.utils.parseDate

import org.jetbrains.anko.find
import org.jetbrains.anko.findOptional

import java.util.Calendar
import java.util.concurrent.TimeUnit

class TripPackageAdapter(val context: Context?, val list: ArrayList<PackagesData>) :
    RecyclerView.Adapter<TripPackageAdapter.ViewHolder>() {
    private var dayCount = 0
    private var cal: Calendar? = null


    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(list[position])
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent?.context).inflate(R.layout.item_package, parent, false)
        )

    }

    init {
        cal = Calendar.getInstance()
    }

    /**
     * This is an inner class so that it can reach the adapter's list, context and cal.
     */
    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        fun bind(packagesData: PackagesData) {
            // Hotel numbers count from one by row position, so the first row reads the text_hotel
            // string followed by 1.
            itemView.find<TextView>(R.id.tvHotelNumber).text =
                itemView.context.getString(R.string.text_hotel) + " " + (adapterPosition + 1)
            itemView.find<TextView>(R.id.tvHotelName).text = packagesData.hotelId?.name
            itemView.find<RecyclerView>(R.id.rvPackageInside).layoutManager =
                LinearLayoutManager(itemView.context)
            // A new nested adapter is created on every bind. rooms is cast to ArrayList, so it
            // must be one at runtime or the cast throws.
            itemView.find<RecyclerView>(R.id.rvPackageInside).adapter =
                TripPackageInsideAdapter(itemView.context, packagesData.rooms as ArrayList<RoomData>)

            // The first cover picture, if any, is the hotel image.
            Glide.with(itemView.context).load(packagesData.hotelId?.coverPic?.firstOrNull()?.original)
                .into(itemView.find<ImageView>(R.id.ivHotel))

            // Visibility is set in both branches because holders are recycled, so a row that was
            // once last does not keep showing the view.
            if (adapterPosition == list.size - 1)
                itemView.find<View>(R.id.view).visibility = View.VISIBLE
            else
                itemView.find<View>(R.id.view).visibility = View.GONE
            getDayCount(itemView.find<TextView>(R.id.tvlocation))


        }


        // Shows the number of nights from start to end date
        private fun getDayCount(tvlocation: TextView) {

            cal?.time = list[adapterPosition].startDate!!.parseDate(AppConstants.DATE_FORMAT_BACKEND)
            // startDate and endDate must not be null. diff is end minus start in milliseconds, so
            // an end date before the start gives a negative night count.
            val diff = list[adapterPosition].endDate!!.parseDate(AppConstants.DATE_FORMAT_BACKEND).time -
                    list[adapterPosition].startDate!!.parseDate(AppConstants.DATE_FORMAT_BACKEND).time
            // DAYS.convert truncates, so the count is whole days, e.g. start 2nd and end 5th at
            // the same time gives 3. A daylight-saving hour short of a day drops a day.
            dayCount = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS).toInt()
            tvlocation.text = "${dayCount.toString()} ${context?.getString(R.string.text_night)}"

        }

        init {

            // The listener is attached once, when the holder is created. It looks up the package
            // by adapterPosition at click time, so it follows whichever item the holder is bound
            // to then.
            itemView?.findOptional<ImageView>(R.id.ivHotel)?.setOnClickListener {
                val lis = ArrayList<TripImagesItem>()
                // Every cover picture is copied into a TripImagesItem with mediaType Image. A null
                // coverPic throws here.
                for (i in list[adapterPosition].hotelId?.coverPic!!.indices) {
                    val data = TripImagesItem(
                        thumbnail = list[adapterPosition].hotelId?.coverPic!![i].thumbnail,
                        original = list[adapterPosition].hotelId?.coverPic!![i].original,
                        mediaType = "Image"
                    )
                    lis.add(data)
                }


                // BaseActivity is started with check set to imageViewer, position set to the
                // string 0 and the image list as JSON, so the viewer starts at the first picture.
                itemView.context.startActivity(
                    Intent(
                        itemView.context,
                        BaseActivity::class.java
                    ).putExtra("check", "imageViewer").putExtra(
                        "position", "0"
                    )
                        .putExtra(
                            "data",
                            Gson().toJson(lis)
                        )
                )


                (itemView.context as AppCompatActivity).overridePendingTransition(
                    R.anim.slide_in,
                    R.anim.slide_out
                )
            }


        }


    }
}
