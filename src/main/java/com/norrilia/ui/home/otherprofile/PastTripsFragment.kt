/*
 * Shows another user's past trips in a list that does not scroll by itself, and opens a comment
 * dialog when a trip is tapped. On view creation it loads the stored user, attaches the presenter,
 * sets up the list, and, if a network is active, sends selfId and userId to the presenter. The
 * presenter's callbacks append to the shared upcoming list and refresh the adapter. The presenter
 * is detached in onDestroyView.
 */
package com.norrilia.ui.home.otherprofile

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.norrilia.R
import com.norrilia.model.UserData
import com.norrilia.model.exploretrip.UpcomingItem
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.UpcomingTripsAdapter
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import com.norrilia.ui.home.hometrip.explore.CommentDialogFragment

import okhttp3.ResponseBody

class PastTripsFragment : Fragment(), PastTripsContract.View {

    /**
     * Created with the fragment; the view is attached in init and detached in onDestroyView, so
     * callbacks after the view is destroyed reach no view.
     */
    private val presenter: PastTripsPresenter = PastTripsPresenter()
    /**
     * The adapter is given this same list, and apiSuccess appends to it in place, so new items
     * appear after notifyDataSetChanged.
     */
    private val upcoming: ArrayList<UpcomingItem> = arrayListOf()
    private var loadingBox: LoadingDialog? = null
    private var user: UserData? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_active_trips, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init must run first because it attaches the presenter and loads the user that the
        // request map below reads.
        init(view)
        setRecyclerViewUpcoming()
        if (view.context.isNetworkActive()) {
            val map = HashMap<String, String>()

            // selfId is sent only when a stored user exists, and that user's _id is forced
            // non-null.
            if (user != null) {
                map["selfId"] = user!!._id!!
            }

            // The userId value comes from the parent fragment's arguments and falls back to an
            // empty string when the key is absent.
            map["userId"] = parentFragment?.arguments!!.getString("userId", "")

            presenter.apiPastTrips(map)
        } else {
            view.showSnack(R.string.network_error)
        }
    }

    private fun init(view: View) {
        user = PrefsManager.get().getObject(AppConstants.USER_DATA, UserData::class.java)
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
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

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.detachView()
    }

    override fun apiSuccess(data: List<UpcomingItem>?) {
        if (data != null) {
            // An empty but non-null result shows the tvTrips placeholder; a null result adds
            // nothing and shows no placeholder.
            if (data.isEmpty()) {
                view!!.findViewById<TextView>(R.id.tvTrips).visibility = View.VISIBLE
            }
        }
        upcoming.addAll(data.orEmpty())
        view!!.findViewById<RecyclerView>(R.id.rvTrips).adapter.notifyDataSetChanged()
    }


    private fun setRecyclerViewUpcoming() {
        // Vertical scrolling is switched off for this list, so it never scrolls on its own.
        view!!.findViewById<RecyclerView>(R.id.rvTrips).layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        view!!.findViewById<RecyclerView>(R.id.rvTrips).adapter = UpcomingTripsAdapter(context, upcoming, object : UpcomingTripsAdapter.OnItemClickListener {
            override fun onItemClick(item: UpcomingItem) {
                val commentDialogFragment = CommentDialogFragment()
                val bundle = Bundle()
                // The dialog always gets position "0", and id carries the tapped trip's id.
                bundle.putString("position", "0")
                bundle.putString("id", item._id)
                commentDialogFragment.arguments = bundle
                // This cast throws ClassCastException if the context is not an AppCompatActivity.
                commentDialogFragment.show(((context as AppCompatActivity).supportFragmentManager), "comment")
                // When the dialog is dismissed, the fragment's own onResume is called directly.
                commentDialogFragment.setOnDismissListener(DialogInterface.OnDismissListener {
                    onResume()
                })
            }
        })
    }

}
