/*
 * Shows the user's booked trips in a paged list and lets upcoming ones be cancelled. On view
 * creation the fragment attaches the presenter, sets up the list and its scroll listener, then
 * asks for page 1. Each reply comes back through apiSuccess, which fills the shared tripListing
 * and advances pageNo. A cancel tap stores the row's position in a field, so apiSuccessCancel can
 * remove that row once the server answers.
 */
package com.norrilia.ui.home.myprofile.participating

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norrilia.R
import com.norrilia.model.backend.CancelTrip
import com.norrilia.model.followunfollow.FollowData
import com.norrilia.model.triplisting.DataItem
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import kotlinx.android.synthetic.main.dialog_fragment_saved_trips.*
import kotlinx.android.synthetic.main.dialog_fragment_saved_trips.view.*

import okhttp3.ResponseBody

class ParticipatingFragment : Fragment(), ParticipatingContract.View {
    override fun apiSuccessCancel(data: FollowData?) {
        // This uses the position saved at tap time, because the cancel reply carries no row index.
        tripListing.removeAt(position)
        view!!.rvTrips.adapter!!.notifyItemRemoved(position)
    }

    private var loadingBox: LoadingDialog? = null
    private val presenter = ParticipatingPresenter()
    /**
     * This is the next page to request. It starts at 1 and is raised by one each time setData
     * applies a page.
     */
    var pageNo = 1
    /**
     * This is true only while the last page received was full, meaning a loader row sits at the
     * end of tripListing.
     */
    private var moreData = false
    private var layoutManager: LinearLayoutManager? = null
    private val tripListing: ArrayList<DataItem> = ArrayList()
    /**
     * This holds the adapter position of the row whose cancel button was tapped last.
     */
    private var position: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_saved_trips, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        setRecyclerView()
        setToolBar()
        hitApi()
    }

    private fun setToolBar() {
        view!!.toolbar.setNavigationIcon(R.drawable.ic_back_dark)
        view!!.toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun recyclerViewSrollPaging() {

        view!!.rvTrips.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // The flag is cleared before the request, so later scroll events reaching the same
                // last row don't start a second load while the first is pending.
                if (moreData) {
                    // When moreData is true, the last item is the loader row, so seeing it fully
                    // on screen triggers loading of the next page.
                    if (null != layoutManager
                            && layoutManager!!.findLastCompletelyVisibleItemPosition() == tripListing.size - 1
                    ) {
                        moreData = false
                        hitApi()
                    }
                }
            }
        })
    }

    private fun setRecyclerView() {
        layoutManager = LinearLayoutManager(context)
        view!!.rvTrips.layoutManager = layoutManager
        view!!.rvTrips.adapter = ParticipatingListAdapter(
            context,
            tripListing,
            object : ParticipatingListAdapter.OnItemClickListener {
                override fun onItemClick(dataItem: DataItem, adapterPosition: Int) {
                    // The position is stored before the call because apiSuccessCancel gets no
                    // position back.
                    this@ParticipatingFragment.position = adapterPosition
                    if (view?.context?.isNetworkActive() == true) {
                        presenter.apiCancelTrip(
                            CancelTrip(
                                tripId = dataItem._id,
                                bookingId = dataItem.bookingId,
                                startDate = dataItem.startDate
                            )
                        )
                    } else {
                        view?.showSnack(R.string.network_error)
                    }
                }
            })
        // This must run after layoutManager is assigned, because the listener reads that field.
        recyclerViewSrollPaging()
    }

    private fun init(view: View) {
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        tvTitle.text = getString(R.string.participating)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    private fun hitApi() {
        if (view?.context?.isNetworkActive() == true) {
            presenter.apiGetBookedTrips(pageNo.toString())
        } else {
            view?.showSnack(R.string.network_error)
        }
    }


    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)
    }

    override fun apiSuccess(data: List<DataItem>?) {
        // For example, an empty first page shows the no-data label, while an empty later page
        // hides it.
        if (pageNo == 1 && data != null && data.isEmpty())
            tvNoData.visibility = View.VISIBLE
        else
            tvNoData.visibility = View.GONE

        setData(data as ArrayList<DataItem>)
    }

    private fun setData(arrayList: ArrayList<DataItem>) {
        // Page 1 replaces the whole list. Later pages first drop the loader row that the previous
        // full page appended.
        if (pageNo == 1)
            tripListing.clear()
        else
            tripListing.removeAt(tripListing.size - 1)

        tripListing.addAll(arrayList)

        // A full page may be followed by more, so a loader row is appended
        if (arrayList.size == 20) {
            val itm = DataItem()
            itm.is_loader = true
            tripListing.add(itm)
            moreData = true
        } else
            moreData = false

        // For example, if page 1 returns 20 items, the list holds 21 rows (20 trips plus the
        // loader), moreData becomes true, and pageNo becomes 2.
        pageNo++
        view!!.rvTrips.adapter!!.notifyDataSetChanged()
    }

}
