/*
 * Searches hotels by name and turns the chosen one into the hotel filter's keyword. A search
 * action submits a keyword-only query through PickHotelsPresenter. Its results replace hotelList,
 * which the inner HotelAdapter displays. A tap stores the keyword in TakeOffApp's shared filter
 * and marks that filter applied before broadcasting, so PickHotelsFragment's receiver reads the
 * new keyword when it queries again.
 */
package com.norrilia.ui.home.createtrip.pickhotels

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import com.bumptech.glide.Glide
import com.norrilia.R
import com.norrilia.model.RetainFilterData
import com.norrilia.model.createtriresponse.Data
import com.norrilia.model.hotellisting.HotelData
import com.norrilia.model.tripdetail.Leader
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.TakeOffApp
import com.norrilia.utils.displayApiError
import com.norrilia.utils.hideKeyboard
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import kotlinx.android.synthetic.main.activity_search_hotel.*
import kotlinx.android.synthetic.main.item_pick_hotel.view.*

import okhttp3.ResponseBody

/**
 * Finds hotels by name, opened from the hotel filter. Tapping a hotel makes its name the
 * filter's keyword, announces the changed filter with the "hotelFilter" broadcast, as the filter
 * dialog does, and closes.
 */
class SearchHotelActivity : AppCompatActivity(), PickHotelsContract.View {

    /**
     * Attached in onCreate and detached in onDestroy.
     */
    private val presenter = PickHotelsPresenter()
    private var loadingBox: LoadingDialog? = null
    /**
     * Shared with HotelAdapter and emptied and refilled on every result.
     */
    private val hotelList = ArrayList<HotelData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_hotel)
        presenter.attachView(this)
        loadingBox = LoadingDialog(this)
        rvHotels.layoutManager = LinearLayoutManager(this)
        rvHotels.adapter = HotelAdapter()
        tvCancel.setOnClickListener { onBackPressed() }
        // Returns true for every action, so the editor's default handling never runs. A search
        // with blank text sends nothing.
        etSearch.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH && etSearch.text.toString().trim().isNotEmpty()) {
                if (isNetworkActive()) {
                    val map = HashMap<String, String>()
                    // Only a keyword is sent, with no location or dates as PickHotelsFragment
                    // sends.
                    map["keyword"] = etSearch.text.toString().trim()
                    presenter.apiGetHotels(map, false)
                } else {
                    etSearch.showSnack(R.string.network_error)
                }
                // The keyboard is hidden whether or not a request went out.
                v.hideKeyboard(this)
            }
            true
        }
    }

    private fun onHotelPicked(hotel: HotelData) {
        // The stored filter's destination and dates are kept only while that filter is applied.
        // Otherwise a fresh filter is used, so values from an unapplied one are not revived. A
        // hotel with a null name gives an empty keyword, which PickHotelsFragment then leaves out
        // of its query.
        val filter = TakeOffApp.retainFilterHotel?.takeIf { TakeOffApp.filterIsAppliedHotel } ?: RetainFilterData()
        filter.keyword = hotel.name ?: ""
        TakeOffApp.retainFilterHotel = filter
        TakeOffApp.filterIsAppliedHotel = true
        // A global broadcast, matching the receiver PickHotelsFragment registers through its
        // activity. A local broadcast would not reach that receiver.
        sendBroadcast(Intent("hotelFilter"))
        finish()
    }

    override fun apiSuccess(data: List<HotelData>?) {
        hotelList.clear()
        data?.let { hotelList.addAll(it) }
        // The whole list was replaced, so every row is rebound.
        rvHotels.adapter?.notifyDataSetChanged()
        tvNoData.visibility = if (hotelList.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun apiSuccessPackage(data: Leader?) {
    }

    override fun apiSuccessCreate(data: Data?) {
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    /**
     * Errors are shown from etSearch, the one view always on this screen.
     */
    override fun apiFaliure() {
        etSearch.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        displayApiError(errorBody, etSearch)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    private inner class HotelAdapter : RecyclerView.Adapter<HotelAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder =
                ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.item_pick_hotel, parent, false))

        override fun getItemCount(): Int = hotelList.size

        override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
            holder?.bind(hotelList[position])
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            init {
                itemView.setOnClickListener {
                    // Taps on a row that is no longer bound to a position are ignored.
                    if (adapterPosition != RecyclerView.NO_POSITION) onHotelPicked(hotelList[adapterPosition])
                }
            }

            fun bind(hotel: HotelData) {
                itemView.tvHotelName.text = hotel.name
                itemView.tvlocation.text = hotel.address
                // Shows the first cover picture's original. With no cover picture, null is loaded.
                Glide.with(itemView.context).load(hotel.coverPic?.firstOrNull()?.original)
                        .into(itemView.ivHotel)
            }
        }
    }
}
