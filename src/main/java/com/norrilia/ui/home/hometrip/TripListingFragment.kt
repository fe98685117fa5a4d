/*
 * Shows a paged list of trips for the category passed in the "name" argument. Each page is
 * requested through TripListingPresenter, whose callbacks come back into this fragment, and the
 * results are appended to tripListing. A page of exactly 20 entries ends the list with a loader
 * row and enables moreData. Scrolling to that last row then fetches the next page. pageNo advances
 * only after a successful response, and a failed request after the first page re-arms moreData so
 * that another scroll retries the same page.
 */
package com.norrilia.ui.home.hometrip

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norrilia.R
import com.norrilia.model.triplisting.DataItem
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.TripListAdapter
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror
import kotlinx.android.synthetic.main.dialog_fragment_saved_trips.*
import okhttp3.ResponseBody

class TripListingFragment : Fragment(), TripListingContract.View {


    private val presenter = TripListingPresenter()
    private val tripListing = arrayListOf<DataItem>()
    private var loadingBox: LoadingDialog? = null
    /**
     * The next page to request: it starts at 1 and is incremented in setData after each successful
     * response.
     */
    private var pageNo = 1
    /**
     * Gates the scroll listener and is cleared before each scroll-driven request, so one scroll
     * sends only one call.
     */
    private var moreData = false
    private var layoutManager: LinearLayoutManager? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_saved_trips, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is attached before hitApi so that its loader and result callbacks reach
        // this fragment.
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        // The fragment must be created with arguments; the same "name" string is both the title
        // and the category query.
        tvTitle.text = arguments!!.getString("name", "")
        setRecyclerView()
        setToolBar()
        hitApi()
    }

    private fun hitApi() {
        // Without a network no request is made; a next page is asked for again at the next scroll.
        if (view?.context != null && isNetworkActive(view!!.context)) {
            val map = HashMap<String, String?>()
            map["category"] = arguments!!.getString("name", "")
            // The page is sent as text, for example "1", which the presenter checks to decide
            // whether to show the loader.
            map["pageNo"] = "$pageNo"
            presenter.apiTripList(map)
        } else {
            if (pageNo > 1) moreData = true
            if (view != null)
                showSnack(view!!, R.string.network_error)
        }
    }

    private fun setToolBar() {
        toolbar.setNavigationIcon(R.drawable.ic_back_dark)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
    }

    private fun setRecyclerView() {
        layoutManager = LinearLayoutManager(context)
        rvTrips.layoutManager = layoutManager
        // The remove callback does nothing on this screen.
        rvTrips.adapter = TripListAdapter(context, tripListing, "2", object : TripListAdapter.TripRemove {
            override fun onTripRemove(_id: String?) {

            }
        })
        recyclerViewSrollPaging()
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        // As in the offline case, only a later page re-arms paging; pageNo is unchanged, so the
        // same page is requested again.
        if (pageNo > 1) moreData = true
        if (view != null)
            view!!.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        if (pageNo > 1) moreData = true
        if (activity != null)
            activity!!.displayApiError(errorBody, view)
    }

    override fun apiSuccess(data: List<DataItem?>?) {
        // A null list becomes empty, so setData still runs: it ends paging and advances pageNo.
        setData(ArrayList(data.orEmpty()))
    }

    private fun recyclerViewSrollPaging() {
        rvTrips.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Fires when the last row, the loader placeholder, is fully visible; clearing
                // moreData first keeps further scroll events from sending duplicate requests.
                if (moreData &&
                        layoutManager?.findLastCompletelyVisibleItemPosition() == tripListing.size - 1) {
                    moreData = false
                    hitApi()
                }

            }
        }) }

    private fun setData(arrayList: ArrayList<DataItem?>) {
        // Page 1 replaces the whole list; later pages first drop the loader row that the previous
        // full page appended.
        if (pageNo == 1)
            tripListing.clear()
        else
            tripListing.removeAt(tripListing.size - 1)

        tripListing.addAll(arrayList.filterNotNull())

        // Size is checked on the unfiltered list, so 20 entries that include nulls still count as
        // a full page. For example, 20 items give 20 rows plus a loader and pageNo 2, while 7
        // items end paging.
        if (arrayList.size == 20) {
            // Placeholder item that shows the loading row at the end of the list
            val itm = DataItem()
            itm.is_loader = true
            tripListing.add(itm)
            moreData = true
        } else moreData = false

        pageNo += 1
        rvTrips.adapter!!.notifyDataSetChanged()

    }
}
