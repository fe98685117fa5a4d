/*
 * Shows a paged list of invited trips fetched through TopInvitesPresenter, growing it as the user
 * scrolls. Once the view exists the presenter is attached, the toolbar and RecyclerView are set
 * up, and page 1 is requested. The presenter's apiSuccess callback hands the items to setData.
 * setData edits listData, the list the adapter shows, and uses a trailing loader item together
 * with moreData and pageNo so the scroll listener asks for the next page at most once per full
 * page.
 */
package com.norrilia.ui.home.myprofile.topinvites

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norrilia.R
import com.norrilia.model.invitedlist.InvitedDatum
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.TripInvitesAdapter
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import kotlinx.android.synthetic.main.dialog_fragment_saved_trips.*

import okhttp3.ResponseBody

class TopInvitesFragment : Fragment(), ToInvitesContract.View {
    private var loadingBox: LoadingDialog? = null
    /**
     * Created with the fragment, attached in init and detached in onDestroyView.
     */
    private val presenter = TopInvitesPresenter()
    private val listData = ArrayList<InvitedDatum>()
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Set true by setData only after a full page of 20; the scroll listener clears it before
     * requesting, so one response leads to at most one further scroll request.
     */
    private var moreData: Boolean = false
    /**
     * Next page to request, raised by setData after each success; a value of 1 tells apiSuccess
     * and setData to replace rather than append.
     */
    private var pageNo: Int = 1


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_saved_trips, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        setToolBar()
        setRecyclerView()
        hitApi()
    }

    private fun init(view: View) {
        // Attached before hitApi runs in onViewCreated, so the presenter's callbacks have a view
        // to reach.
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    private fun setToolBar() {
        tvTitle.text = getString(R.string.title_trip)
        toolbar.setNavigationIcon(R.drawable.ic_back_dark)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }


    private fun setRecyclerView() {
        layoutManager = LinearLayoutManager(context)
        // The adapter is given listData itself, so setData changes that list and then calls
        // notifyDataSetChanged.
        rvTrips.adapter = TripInvitesAdapter(context, listData)
        rvTrips.layoutManager = layoutManager
        recyclerViewSrollPaging()
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.let { showSomeWWerror(it) }
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.let { displayApiError(it, errorBody, view) }
    }

    /**
     * On the first page, an empty or null list shows the no-data label but still goes through
     * setData.
     */
    override fun apiSuccess(data: List<InvitedDatum>?) {
        if (pageNo == 1) {
            if (data.isNullOrEmpty()) {
                tvNoData.visibility = View.VISIBLE
            }
        }
        setData(ArrayList(data.orEmpty()))

    }

    private fun recyclerViewSrollPaging() {

        rvTrips.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                if (moreData)
                    // Worked: after a full first page listData holds 20 items plus the loader
                    // item, size 21; once position 20 is completely visible, page 2 is requested.
                    if (layoutManager != null && layoutManager?.findLastCompletelyVisibleItemPosition() == listData.size - 1) {
                        moreData = false
                        hitApi()
                    }
            }
        })
    }

    private fun hitApi() {
        // Requests only when the view's context reports an active network; otherwise only a
        // snackbar shows and pageNo is unchanged.
        view?.context?.takeIf { it.isNetworkActive() }?.let {
            presenter.apiInviteList(pageNo.toString())
        } ?: kotlin.run {
            view?.showSnack(R.string.network_error)
        }

    }

    private fun setData(arrayList: ArrayList<InvitedDatum>) {
        if (pageNo == 1) {
            listData.clear()
        } else
            listData.removeAt(listData.size - 1)
        listData.addAll(arrayList)

        // A full page means more may follow: append a loader row at the end
        if (arrayList.size == 20) {
            listData.add(InvitedDatum().apply {
                is_loader = true
            })
            moreData = true

        } else moreData = false
        // Advanced on every success, short or empty pages included.
        pageNo++
        rvTrips.adapter.notifyDataSetChanged()
    }

}
