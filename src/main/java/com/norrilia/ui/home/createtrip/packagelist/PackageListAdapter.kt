/*
 * Shows a list of accommodation packages in a RecyclerView, with the type string choosing the
 * behaviour. Types "1" and "3" hide the edit and remove buttons, and only "3" highlights a
 * selected row. The list passed in is shared and changed in place: removals shrink it, and
 * selection flips each item's selected flag. The index of the selected row is kept in
 * positionCheck. Edit opens AddOwnPackageFragment with the package as JSON, and an image tap
 * starts BaseActivity's image viewer with all of that package's images.
 */
package com.norrilia.ui.home.createtrip.packagelist

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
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
import com.norrilia.model.tripdetail.AccomodationPackage
import com.norrilia.model.tripdetail.TripImagesItem
import com.norrilia.ui.home.createtrip.addownpackage.AddOwnPackageFragment
import android.support.v4.content.ContextCompat
import kotlinx.android.synthetic.main.item_add_custom.view.*

class PackageListAdapter(
    val context: Context?,
    val accomodationPackage: ArrayList<AccomodationPackage>,
    val type: String
) :

    RecyclerView.Adapter<PackageListAdapter.ViewHolder>() {

    // Adapter position of the row whose edit button was last tapped, or -1 until one is tapped.
    var pos: Int = -1
    // Index of the selected row in type "3". It starts at 0, so the first tap clears item 0's flag
    // even if item 0 was never selected.
    var positionCheck = 0
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent?.context).inflate(
                R.layout.item_add_custom,
                parent,
                false
            )
        )
    }


    override fun getItemCount(): Int {
        return accomodationPackage.size
    }


    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {

        holder?.bind(accomodationPackage[position])

    }

    inner class ViewHolder(itemView: View?) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {


        init {

            // These three child views go through onClick below, while a tap on the rest of the row
            // goes to the lambda.
            itemView?.ivImage?.setOnClickListener(this)
            itemView?.tvEdit?.setOnClickListener(this)
            itemView?.tvRemove?.setOnClickListener(this)

            if (itemView != null) {
                // In selection mode ("3") a row tap moves the selection to this item
                itemView?.setOnClickListener {
                    if (type == "3") {
                        // The old selection is cleared before the index moves. For example, with
                        // positionCheck 0 and a tap on row 2, item 0 becomes false and item 2
                        // becomes true.
                        accomodationPackage[positionCheck].selected = false

                        positionCheck = adapterPosition
                        accomodationPackage[positionCheck].selected = true
                        // Every row is rebound because two rows change colour: the old selection
                        // and the new one.
                        notifyDataSetChanged()

                    } else if (type == "1") {
                        // In the trip detail's Packages tab a row tap opens package selection
                        // with this package chosen.
                        context?.sendBroadcast(Intent("performClick").putExtra("position", adapterPosition))
                    }
                }
            }


        }

        override fun onClick(v: View?) {

            when (v?.id) {
                R.id.tvRemove -> {

                    // adapterPosition is -1 while the holder has no bound position, and the guard
                    // keeps removeAt from receiving it. The item is removed from the list first
                    // and then announced, so the list and the adapter agree.
                    if (getAdapterPosition() != -1) {
                        accomodationPackage!!.removeAt(getAdapterPosition())
                        notifyItemRemoved(getAdapterPosition())
                    }

                }
                R.id.tvEdit -> {
                    pos = adapterPosition
                    val addOwnPackageFragment = AddOwnPackageFragment()
                    val bundle = Bundle()
                    // The whole package goes to the fragment as a Gson JSON string under "data".
                    bundle.putString(
                        "data",
                        Gson().toJson(accomodationPackage!![adapterPosition])
                    )
                    // context must be an AppCompatActivity for this cast. The fragment is added
                    // over frameLayout and put on the back stack, so Back removes it.
                    addOwnPackageFragment.arguments = bundle
                    (context as AppCompatActivity).supportFragmentManager
                        ?.beginTransaction()
                        ?.setCustomAnimations(
                            R.anim.slide_in,
                            R.anim.slide_out,
                            R.anim.slide_left_in,
                            R.anim.slide_out_right
                        )
                        ?.add(
                            R.id.frameLayout,
                            addOwnPackageFragment
                        )
                        ?.addToBackStack(null)?.commit()

                }

                R.id.ivImage -> {

                    val tripImages = ArrayList<TripImagesItem>()
                    // The package's image list must be non-null. Each image is copied with its
                    // thumbnail and original URLs and marked as an "Image".
                    for (x in accomodationPackage[adapterPosition].image?.indices!!) {
                        tripImages.add(TripImagesItem(
                            accomodationPackage!![adapterPosition].image!![x].thumbnail,
                            accomodationPackage!![adapterPosition].image!![x].original,
                            mediaType = "Image"
                        ))
                    }


                    // The viewer starts at the first image: position is passed as the string "0",
                    // along with the JSON list.
                    itemView.context.startActivity(
                        Intent(
                            itemView.context,
                            BaseActivity::class.java
                        ).putExtra("check", "imageViewer")
                            .putExtra("position", "0")
                            .putExtra("data", Gson().toJson(tripImages))
                    )
                    (itemView.context as AppCompatActivity).overridePendingTransition(
                        R.anim.slide_in,
                        R.anim.slide_out
                    )
                }
            }

        }


        /**
         * Colours are set in both branches because recycled holders keep the colours of their last
         * row. The Glide target returned here is ignored by onBindViewHolder.
         */
        fun bind(accomodationPackage: AccomodationPackage): Target<Drawable> {

            if (type == "1" || type == "3") {
                itemView.llButtons.visibility = View.GONE
            } else
                itemView.llButtons.visibility = View.VISIBLE

            if (type=="3"&&accomodationPackage.selected==true) {
                itemView.tvName.setTextColor(ContextCompat.getColor(itemView.context,R.color.appColor))
                itemView.tvDes.setTextColor(ContextCompat.getColor(itemView.context,R.color.appColor))
                itemView.tvPrice.setTextColor(ContextCompat.getColor(itemView.context,R.color.appColor))
            } else {
                itemView.tvName.setTextColor(ContextCompat.getColor(itemView.context,R.color.black_85))
                itemView.tvDes.setTextColor(ContextCompat.getColor(itemView.context,R.color.black_55))
                itemView.tvPrice.setTextColor(ContextCompat.getColor(itemView.context,R.color.black_85))
            }
            itemView.tvName.text = accomodationPackage.name
            itemView.tvDes.text = accomodationPackage.desc
            // Digits are grouped by the default locale. For example, a price of 2500 shows as "$
            // 2,500" where commas are used for grouping.
            itemView.tvPrice.text = "$ " + String.format("%,d", accomodationPackage.price?.toLong())


            // The image list must have at least one entry, because the first thumbnail fills
            // ivImage.
            return Glide.with(itemView.context).load(
                accomodationPackage.image!![0].thumbnail
            )
                .into(itemView.ivImage)


        }

    }
}
