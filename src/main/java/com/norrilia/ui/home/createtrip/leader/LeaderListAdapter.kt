/*
 * Shows each Leader in the shared list as a row with name, profession, description and a Glide
 * thumbnail, plus a menu icon for creators. The menu opens a bottom sheet whose edit entry starts
 * AddLeaderActivity with the leader's fields, and whose delete entry calls the delete endpoint. A
 * row is removed from dataList and the view only after a successful response, with a loading
 * dialog up while the request runs and errors shown as snackbars on the passed view.
 */
package com.norrilia.ui.home.createtrip.leader

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.delete.DeleteData
import com.norrilia.model.tripdetail.Leader
import com.norrilia.network.RetrofitClient
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.showSnack

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * dataList is kept by reference, so removals here change the caller's list too; view only hosts
 * snackbars and may be null.
 */
class LeaderListAdapter(
    val context: Context?,
    val dataList: ArrayList<Leader>,
    val creator: Boolean,
    val tripId: String, val view: View?,
) :
    RecyclerView.Adapter<LeaderListAdapter.ViewHolder>() {

    /**
     * Built from context at construction, so the adapter needs a non-null context; one dialog
     * serves every delete request.
     */
    private var loadingBox: LoadingDialog? = LoadingDialog(context!!)

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_add_leader, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(dataList[position])
    }

    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {

        init {
            // item menu
            if (itemView != null) {
                // Attached once per holder, not per bind; adapterPosition is read on click, so it
                // points at the row the holder shows at that moment.
                itemView.findViewById<ImageView>(R.id.ivMenu)?.setOnClickListener {
                    // init dialog
                    val bottomSheet = BottomSheetDialog(itemView.context, R.style.CustomDialog)
                    bottomSheet.setContentView(R.layout.bottom_dialog_trip)

                    // The sheet is inflated anew on every tap, so the delete entry's visibility
                    // and both listeners are set each time.
                    val tvDel = bottomSheet.findViewById<TextView>(R.id.tvDel)
                    tvDel!!.visibility = View.VISIBLE
                    // set listeners
                    val tvEdit = bottomSheet.findViewById<TextView>(R.id.tvEdit)
                    // The image goes as Gson JSON and the leader's _id as idData; this adapter
                    // never updates the row after editing, the fragment's refreshLeader receiver
                    // does.
                    tvEdit!!.setOnClickListener {

                        // edit leader
                        context?.startActivity(
                            Intent(context, AddLeaderActivity::class.java)
                                .putExtra("id", tripId)
                                .putExtra("name", dataList[adapterPosition].name)
                                .putExtra("pro", dataList[adapterPosition].profession)
                                .putExtra("des", dataList[adapterPosition].desc)
                                .putExtra("image", Gson().toJson(dataList[adapterPosition].image))
                                .putExtra("idData", dataList[adapterPosition]._id)
                                .putExtra("isEdit", "")
                        )
                        bottomSheet.dismiss()
                    }

                    bottomSheet.findViewById<TextView>(R.id.tvDel)!!
                        .setOnClickListener {
                            // delete leader
                            apiDeleteApi(dataList[adapterPosition]._id!!, adapterPosition)
                            bottomSheet.dismiss()
                        }
                    // show dialog
                    bottomSheet.show()

                }
            }
        }

        /**
         * Menu visibility is set in both branches because holders are recycled; onBindViewHolder
         * ignores the returned Glide target.
         */
        fun bind(leader: Leader): Target<Drawable> {

            if (creator) {
                itemView.findViewById<ImageView>(R.id.ivMenu).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.ivMenu).visibility = View.GONE
            }
            itemView.findViewById<TextView>(R.id.tvDis).text = leader.desc
            itemView.findViewById<TextView>(R.id.tvLeaderName).text = leader.name
            itemView.findViewById<TextView>(R.id.tvPro).text = leader.profession

            return Glide.with(itemView.context).load(leader.image?.thumbnail)
                .into(itemView.findViewById<ImageView>(R.id.ivHotel))
        }
    }

    /**
     * Sends flag 1, the trip id and the leader id with the stored token, or an empty token if none
     * is saved; adapterPosition is the position captured when delete was tapped.
     */
    private fun apiDeleteApi(id: String, adapterPosition: Int) {
        val map = HashMap<String, String>()
        map["flag"] = "1"
        map["tripId"] = tripId
        map["id"] = id

        loadingBox?.setLoading(true)
        RetrofitClient.api.apiDeleteData(
            PrefsManager.get().getString(AppConstants.APP_TOKEN, ""),
            map
        ).enqueue(object : Callback<DeleteData> {
            override fun onFailure(call: Call<DeleteData>?, t: Throwable?) {
                loadingBox?.setLoading(false)
                if (view != null) {
                    view.showSnack(R.string.sww_error)
                }
            }

            override fun onResponse(call: Call<DeleteData>?, response: Response<DeleteData>) {
                if (response.isSuccessful) {
                    // Uses the captured position, e.g. deleting position 2 of 4 rows leaves 3 and
                    // moves the last row to position 2.
                    dataList.removeAt(adapterPosition)
                    notifyItemRemoved(adapterPosition)
                    view?.showSnack(view.context?.getString(R.string.msg_deleted)!!)
                } else {
                    context?.displayApiError(response.errorBody(), view)
                }
                // Runs after either branch, matching onFailure, so the dialog is cleared whenever
                // the request ends.
                loadingBox?.setLoading(false)
            }
        })
    }

}
