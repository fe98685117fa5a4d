/*
 * Shows saved trips as a paged list in a titleless dialog. onViewCreated attaches the presenter,
 * builds the list and toolbar, then requests page 1. Each successful page is merged into
 * tripListing and advances pageNo. Scrolling until the last row is fully visible asks for the next
 * page only while moreData is set, and setData sets it from the page size. Removing a trip from
 * the adapter sends a request whose success broadcasts "refreshData".
 */
package com.norrilia.ui.home.myprofile.savedtrips

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.norrilia.R
import com.norrilia.model.triplisting.DataItem
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.TripListAdapter
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror
import kotlinx.android.synthetic.main.dialog_fragment_saved_trips.view.*
import okhttp3.ResponseBody

class SavedTripsDialogFragment : DialogFragment(),SavedTripsContract.View{
    /**
     * apiSuccess reads this before setData raises it by one, so it still names the page that just
     * arrived.
     */
    var pageNo: Int = 1
    /**
     * This list is handed to TripListAdapter and changed in place here, with notifyDataSetChanged
     * after each change.
     */
    private val tripListing = ArrayList<DataItem>()
    private var loadingBox: LoadingDialog? = null
    private val presenter = SavedTripPresenter()
    private var layoutManager: LinearLayoutManager? = null
    /**
     * This is true only after a page of exactly 20 items. It is cleared before each next-page
     * request, so repeated scroll events send just one request.
     */
    private var moreData: Boolean = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This throws if the fragment has no activity, because the dialog needs one as its
        // context.
        val dialog = Dialog(activity ?: throw NullPointerException(), R.style.DialogAnimation)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.attributes!!.windowAnimations = R.style.DialogAnimation
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return  inflater.inflate(R.layout.dialog_fragment_saved_trips, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init must come first so the presenter has its view before hitApi runs.
        init(view)
        setRecyclerView()
        setToolBar()
        hitApi()
    }

    private fun init(view: View) {
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
    }

    private fun setToolBar() {
        view!!.toolbar.setNavigationIcon(R.drawable.ic_back_dark)
        view!!.toolbar.setNavigationOnClickListener { dialog.dismiss() }
    }

    private fun setRecyclerView() {
        layoutManager = LinearLayoutManager(context)
        view!!.rvTrips.layoutManager = layoutManager
        view!!.rvTrips.adapter = TripListAdapter(context,tripListing,"1",object : TripListAdapter.TripRemove{
            override fun onTripRemove(_id: String?) {
                if(context?.isNetworkActive() == true){
                    // A null id is sent as an empty string.
                    presenter.apiSaveTrip(_id?:"")
                }else{
                    view?.showSnack(R.string.network_error)
                }
            }
        })
        recyclerViewSrollPaging()
    }

    override fun apiRemoveSuccess() {
        // Only the broadcast is sent; tripListing is left unchanged here.
        activity?.sendBroadcast(Intent("refreshData"))
    }

    private fun recyclerViewSrollPaging(){
        view!!.rvTrips.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (moreData){
                    // Example: 20 trips plus the loader row give size 21, so the request fires
                    // when position 20, the loader row, becomes fully visible.
                    if (layoutManager?.findLastCompletelyVisibleItemPosition() == tripListing.size - 1){
                        moreData = false
                        hitApi()
                    }
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the attachView call in init.
        presenter.detachView()
    }

    private fun hitApi() {
        // When offline, no request is sent and moreData stays false, so scrolling does not retry
        // the next page.
        if(view?.context?.isNetworkActive() == true){
            presenter.apiGetSavedTrips("$pageNo")
        }else{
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
        // The empty message appears only for an empty first page; an empty later page keeps the
        // existing rows.
        if (pageNo==1 && data.isNullOrEmpty()){
            view!!.tvNoData.visibility = View.VISIBLE
        }else{
            view!!.tvNoData.visibility = View.GONE
        }
        // A null list becomes an empty one, so setData still runs and pageNo still advances.
        setData(ArrayList(data.orEmpty()))
    }

    private fun setData(data: ArrayList<DataItem>) {
        if (pageNo == 1){
            tripListing.clear()
        }else{
            // drop the loader row appended for the previous page
            tripListing.removeAt(tripListing.size - 1)
        }
        tripListing.addAll(data)
        // a full page means more may follow, so append a loader row
        if (data.size == 20){
            tripListing.add(DataItem().apply { is_loader = true })
            moreData = true
        }else{
            moreData = false
        }
        // Example: page 1 with 20 items leaves 21 rows and pageNo 2; a page 2 of 7 items drops the
        // loader row, giving 27 rows, and stops paging.
        pageNo += 1
        view!!.rvTrips.adapter.notifyDataSetChanged()
    }
}
