/*
 * Shows the notification list with paging, swipe-to-refresh and per-item deletion, all through
 * NotificationPresenter. Loading starts from page 1 when the view is created, when the user pulls
 * to refresh, and when a "refreshNotification" broadcast arrives. Scrolling to the loader item at
 * the end requests the next page. Each successful response goes through setData, which replaces or
 * extends notificationList, the list the adapter holds, and then advances pageNo. The error and
 * failure callbacks stop the refresh spinner as well as reporting the problem.
 */
package com.norrilia.ui.home.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norrilia.R
import com.norrilia.model.notifications.NotificationDataList
import com.norrilia.model.notifications.NotificationList
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import kotlinx.android.synthetic.main.fragment_notification.*

import okhttp3.ResponseBody

class NotificationFragment : Fragment(), NotificationContract.View {


    private var loadingBox: LoadingDialog? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Set only by setData after a full page of 20 and cleared by the scroll listener before it
     * requests, so scrolling starts at most one next-page request per response.
     */
    private var moreData: Boolean = false
    private val presenter = NotificationPresenter()
    /**
     * Next page to request: reset to 1 by the refresh listener and the broadcast receiver, and
     * raised by setData after each success.
     */
    private var pageNo = 1
    private val notificationList = ArrayList<NotificationDataList>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        setRecyclerView()
        recyclerViewSrollPaging()
        // Notifications are loaded on open, from page 1, only when a stored token exists; swipe
        // refresh still requests without one.
        pageNo = 1
        if ((PrefsManager.get().getString(AppConstants.APP_TOKEN, "")).isNotEmpty())
            hitApi()

        setRefresh()

    }

    private fun setRefresh() {
        swipe.setOnRefreshListener {
            pageNo = 1
            // With pageNo reset, setData clears the list when the response arrives instead of
            // removing its last item.
            hitApi()
        }
    }

    private fun setRecyclerView() {
        layoutManager = LinearLayoutManager(context)
        rvNotification.layoutManager = layoutManager
        // notificationList is passed directly, so setData's edits appear after
        // notifyDataSetChanged. The remove callback sends the id, with null turned into an empty
        // string, to the presenter; the list is not changed here.
        rvNotification.adapter = NotificationAdapter(context, notificationList, object : NotificationAdapter.NotificationRemove {
            override fun onNotificationRemove(_id: String?) {
                context?.takeIf { it.isNetworkActive() }?.let {
                    presenter.apiDeleteNotifications(_id.orEmpty())
                } ?: kotlin.run {
                    view?.showSnack(R.string.network_error)
                }
            }
        })
    }

    private fun init(view: View) {
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
    }

    override fun apiFaliure() {
        view?.let { showSomeWWerror(it) }
        // Stops the spinner so a failed pull-to-refresh does not keep it showing.
        swipe.isRefreshing = false
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.let { displayApiError(it, errorBody, view) }
        swipe.isRefreshing = false
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiNotificationDeleteSuccessSuccess() {

    }

    override fun apiSuccess(data: NotificationList?) {
        swipe.isRefreshing = false
        // A null response body or null notifications become an empty list, handled like an empty
        // page.
        setData(ArrayList(data?.notifications.orEmpty()))
    }


    private fun setData(arrayList: ArrayList<NotificationDataList>) {
        // The label shows only for an empty first page and is hidden otherwise, so a later refresh
        // with results hides it again.
        if (pageNo == 1 && arrayList.isEmpty()) {
            tvNoData.visibility = View.VISIBLE

        } else {
            tvNoData.visibility = View.GONE
        }
        if (pageNo == 1) {
            notificationList.clear()
        } else
            notificationList.removeAt(notificationList.size - 1)

        notificationList.addAll(arrayList)

        // A full page means more may follow: append a loader row at the end
        if (arrayList.size == 20) {
            notificationList.add(NotificationDataList().apply {
                is_loader = true
            })
            moreData = true

        } else moreData = false
        // Worked: a full first page gives 20 items plus the loader, moreData true and pageNo 2; a
        // second page of 7 removes the loader, leaves 27 items, sets moreData false and pageNo 3.
        pageNo++
        rvNotification.adapter.notifyDataSetChanged()
    }


    private fun recyclerViewSrollPaging() {

        rvNotification.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                if (moreData)
                    // Fires when the last position, the loader item, is completely visible, such
                    // as position 20 in a 21-item list.
                    if (layoutManager != null && layoutManager?.findLastCompletelyVisibleItemPosition() == notificationList.size - 1) {
                        moreData = false
                        hitApi()
                    }
            }
        })
    }

    private fun hitApi() {
        view?.context?.takeIf { it.isNetworkActive() }?.let {
            presenter.apiGetNotifications(pageNo = pageNo.toString())
        } ?: kotlin.run {
            view?.showSnack(R.string.network_error)
        }

    }

    /**
     * Resets pageNo to 1 before calling the presenter, so the reload replaces the list; it does
     * not touch the swipe spinner.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            view?.context?.takeIf { it.isNetworkActive() }?.let {
                pageNo = 1
                presenter.apiGetNotifications(pageNo.toString())
            } ?: kotlin.run {
                view?.showSnack(R.string.network_error)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered once for the fragment's life and unregistered in onDestroy, so a push reloads
        // the list even while the app is in the background.
        activity?.registerReceiver(broadcastReceiver, IntentFilter("refreshNotification"))

    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the registration in onCreate, which uses the same activity.
        activity?.unregisterReceiver(broadcastReceiver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching stops later callbacks from reaching this fragment after its view is destroyed.
        presenter.detachView()
    }

}
