/*
 * Shows a trip's FAQ question and answer pairs in a RecyclerView and, for creators, gives each row
 * a menu to edit or delete the entry. The adapter keeps the list instance the fragment passes in,
 * so rows removed here and updates made by the fragment's receiver change one shared list. A
 * delete sends a request to the remote delete endpoint. On success it removes the row at the
 * position read when the menu item was tapped. An edit opens AddFAQActivity with the entry's
 * fields as extras. A loading dialog stays up while a delete request is running.
 */
package com.norrilia.ui.home.createtrip.faq

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.norrilia.R
import com.norrilia.model.delete.DeleteData
import com.norrilia.model.tripdetail.Faq
import com.norrilia.network.RetrofitClient
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.showSnack
import android.content.Intent
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FAQListAdapter(val context: Context?, val dataList: ArrayList<Faq>, val tripId: String?, val creator: Boolean, val view: View?) : RecyclerView.Adapter<FAQListAdapter.ViewHolder>() {
    /**
     * This is built eagerly from the non-null-asserted context, so constructing the adapter with a
     * null context throws here.
     */
    private var loadingBox: LoadingDialog? = LoadingDialog(context!!)
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_add_faq, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(dataList[position])
    }


    inner class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // The listener is set once per holder rather than on every bind. It reads
            // adapterPosition at click time, so it follows the row's current position after
            // earlier removals.
            itemView.findViewById<ImageView>(R.id.ivMenu)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val bottomSheet = BottomSheetDialog(itemView.context, R.style.CustomDialog)
                    bottomSheet.setContentView(R.layout.bottom_dialog_trip)
                    bottomSheet.findViewById<TextView>(R.id.tvDel)!!.visibility = View.VISIBLE
                    bottomSheet.findViewById<TextView>(R.id.tvEdit)!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            bottomSheet.dismiss()
                        }
                    })
                    bottomSheet.findViewById<TextView>(R.id.tvDel)!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // The entry's _id is non-null asserted, so deleting an FAQ that has no
                            // id throws before any request is sent.
                            apiDeleteApi(dataList.get(adapterPosition)._id!!, adapterPosition)
                            bottomSheet.dismiss()
                        }
                    })
                    bottomSheet.findViewById<TextView>(R.id.tvEdit)!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // This opens the add screen prefilled with the tapped entry's
                            // question, answer and id, along with the trip id and an "isEdit"
                            // extra.
                            context?.startActivity(Intent(context, AddFAQActivity::class.java).putExtra("id", tripId).putExtra("isEdit","").putExtra("answer",dataList[adapterPosition].answer).putExtra("question",dataList[adapterPosition].question).putExtra("idData",dataList[adapterPosition]._id))
                            bottomSheet.dismiss()
                        }
                    })

                    bottomSheet.show()
                }
            })
        }

        fun bind(faq: Faq) {
            // The menu icon is hidden for non-creators, so only creators can reach edit or delete
            // from this list.
            if (creator) {
                itemView.findViewById<ImageView>(R.id.ivMenu).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.ivMenu).visibility = View.GONE
            }
            itemView.findViewById<TextView>(R.id.tvQu).text = faq.question
            itemView.findViewById<TextView>(R.id.tvAnswer).text = faq.answer

        }
    }

    /**
     * The request body is a map of flag "2", the trip id and the FAQ id, and tripId is non-null
     * asserted. For example, deleting the row at position 3 removes dataList[3] and notifies that
     * item 3 was removed, so the rows after it shift up by one.
     */
    fun apiDeleteApi(id: String, adapterPosition: Int)
    {
        val map = HashMap<String, String>()
        map["flag"] = "2"
        map["tripId"] = tripId!!
        map["id"] = id
        loadingBox?.setLoading(true)
        // The auth token comes from preferences and falls back to an empty value when none is
        // stored.
        RetrofitClient.getApi().apiDeleteData(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), map).enqueue(object : Callback<DeleteData?> {
            // After a network failure the list is left unchanged. A generic error snackbar appears
            // only if a view was supplied.
            override fun onFailure(call: Call<DeleteData?>?, t: Throwable?) {
                loadingBox?.setLoading(false)
            if (view != null) {
                    showSnack(view,R.string.sww_error)
                }
            }

            override fun onResponse(call: Call<DeleteData?>?, response: Response<DeleteData?>) {
                // Only a successful HTTP status removes the row. Any other status passes the error
                // body to displayApiError, but only when the adapter has a context.
                if (response.isSuccessful) {
                    dataList.removeAt(adapterPosition)
                    notifyItemRemoved(adapterPosition)
                    if (view != null) {
                        showSnack(view,view.context.getString(R.string.msg_deleted))
                    }
                } else {
                    if (context != null) {
                        displayApiError(context, response.errorBody(), view)
                    }
                }
                // The loading dialog is cleared after both the success and the error branch.
                loadingBox?.setLoading(false)
            }
        })


    }

}
