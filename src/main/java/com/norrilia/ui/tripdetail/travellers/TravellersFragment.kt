package com.norrilia.ui.tripdetail.travellers

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norrilia.R
import com.norrilia.model.LikeData
import com.norrilia.model.tripdetail.TravellerDetail
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.displayApiError
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import kotlinx.android.synthetic.main.fragment_travellers.*

import okhttp3.ResponseBody

/**
 * The trip detail's Travellers tab: the trip's bookings, filled by TripDetailFragment through
 * setData once the trip has loaded.
 */
class TravellersFragment : Fragment(), TravellerContract.View {
    private val presenter = TravallerPresenter()
    private var loadingBox: LoadingDialog? = null
    // TravellersAdapter removes a row from this list when the creator cancels a joinee, so it is
    // kept as the same mutable ArrayList for the adapter's whole life.
    private val list = ArrayList<TravellerDetail>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_travellers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
    }

    /**
     * travellersInfo is the trip's traveller-list setting, in the order of the create-trip
     * spinner: "0" fellow travellers, "1" private, "2" public. The creator always sees the list;
     * others see it when it is public, or when it is shared with fellow travellers and they are
     * going. Calls made before the fragment is attached are dropped.
     */
    @SuppressLint("SetTextI18n")
    fun setData(travellerDetails: List<TravellerDetail?>?, invited: String, groupSize: String?, isCreator: Boolean?, isGoing: Boolean?, travellersInfo: String?) {
        if (isAdded) {
            // The list is cleared and refilled rather than replaced, because the adapter removes
            // rows from this same instance. Null bookings are dropped.
            list.clear()
            travellerDetails?.filterNotNullTo(list)

            // Each booking may cover several guests, so the going count adds up noOfPeople.
            val going = list.sumOf { it.noOfPeople ?: 0 }
            tvCount.text = "$going ${getString(R.string.text_going)} \u00b7 $invited ${getString(R.string.text_invites)} \u00b7 ${getString(R.string.text_max_guest)} ${groupSize ?: ""}"

            // Any other travellersInfo, "1" or null included, hides the list from everyone but the
            // creator.
            val shown = isCreator == true || travellersInfo == "2" || (travellersInfo == "0" && isGoing == true)
            tvHidden.visibility = if (shown) View.GONE else View.VISIBLE
            tvNoData.visibility = if (shown && list.isEmpty()) View.VISIBLE else View.GONE
            rvTravellers.visibility = if (shown) View.VISIBLE else View.GONE
            if (shown) {
                // Each call builds a new adapter over the same list.
                rvTravellers.layoutManager = LinearLayoutManager(context)
                rvTravellers.adapter = TravellersAdapter(context, list, isCreator, view)
            }
        }
    }

    override fun apiSuccess(data: LikeData?) {
        // The only success reported here is the removal of a joinee.
        view?.showSnack(R.string.msg_removed)
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is detached only in onDestroy, not when the view is destroyed.
        presenter.detachView()
    }
}
