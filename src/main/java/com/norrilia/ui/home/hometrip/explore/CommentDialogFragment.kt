/*
 * Shows a trip's comments in a dialog and lets the user post new ones, using
 * CommentDialogPresenter for every request. onViewCreated attaches the presenter and sets up the
 * list, toolbar, post button and pull-to-refresh. It then requests page 1 for the trip id passed
 * in the "id" argument. Results come back through the View callbacks: page 1 replaces commentList,
 * later pages are inserted at the top, and a posted comment is appended at the bottom. commentList
 * is shared with the CommentAdapter, so each change to it is followed by an adapter notification.
 */
package com.norrilia.ui.home.hometrip.explore

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView

import com.norrilia.R
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.adapter.CommentAdapter
import com.norrilia.utils.displayApiError
import com.norrilia.utils.hideKeyboard
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import okhttp3.ResponseBody

class CommentDialogFragment : DialogFragment(), CommentDialogContract.View {
    private val presenter = CommentDialogPresenter()
    private var loadingBox: LoadingDialog? = null
    /**
     * The same instance is handed to CommentAdapter, so it has to be changed in place, never
     * reassigned, and each change must be followed by a notification.
     */
    private val commentList = ArrayList<com.norrilia.model.commentlisting.DataItem>()
    /**
     * This is the page last requested. It starts at 1 and only grows with each pull-to-refresh,
     * and apiSuccess treats any value above 1 as an older page.
     */
    private var pageNo = 1
    private var onDismissListener: DialogInterface.OnDismissListener? = null

    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
        this.onDismissListener = onDismissListener
    }

    /**
     * Forwards the dismissal to the listener given to setOnDismissListener after the base class
     * has handled it. Nothing is forwarded when no listener was set.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        onDismissListener?.onDismiss(dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_comment, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // DialogAnimation serves both as the dialog theme and as its window animation, and the
        // title bar is removed.
        val dialog = Dialog(context, R.style.DialogAnimation)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is attached before any request so that callbacks can reach this fragment. The
        // list is set up before the first request because its response notifies the adapter.
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        setRecyclerView()
        setToolbar()
        setClickEvents()
        swipeToRefresh()
        // With no network or no arguments, no request is made and the list stays empty. A missing
        // "id" is sent as an empty tripId.
        if (isNetworkActive(view.context) && arguments != null) {
            val map = HashMap<String, String>()
            map["tripId"] = arguments!!.getString("id", "")
            map["pageNo"] = pageNo.toString()
            presenter.apiGetComments(map)
        }
    }

    private fun swipeToRefresh() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener {
            if (context != null && isNetworkActive(context!!)) {
                // Pulling loads the next page rather than reloading. For example, after page 1 the
                // first pull requests page 2, and apiSuccess places its comments above the current
                // ones.
                pageNo += 1
                if (arguments != null) {
                    val map = HashMap<String, String>()
                    map["tripId"] = arguments!!.getString("id", "")
                    map["pageNo"] = pageNo.toString()
                    presenter.apiGetComments(map)
                }
            }
        }
    }

    private fun setClickEvents() {
        view!!.findViewById<ImageView>(R.id.ivPost).setOnClickListener {
            // Input that is only whitespace is ignored, and the trimmed text is what gets posted.
            if (view!!.findViewById<EditText>(R.id.etComment).text.toString()
                    .trim().isNotEmpty()
            ) {
                if (isNetworkActive(view!!.findViewById<EditText>(R.id.etComment)
                        .context)
                ) {
                    presenter.apiPostComment(
                        arguments!!.getString("id", ""),
                        view!!.findViewById<EditText>(R.id.etComment).text.toString()
                            .trim()
                    )
                    // The field is cleared as soon as the request is sent, before its outcome is
                    // known.
                    view!!.findViewById<EditText>(R.id.etComment).setText("")
                } else {
                    showSnack(view!!.findViewById<EditText>(R.id.etComment), R.string.network_error)
                }
            }
        }
    }

    private fun setRecyclerView() {
        view!!.findViewById<RecyclerView>(R.id.rvComment).layoutManager =
            (LinearLayoutManager(context))
        view!!.findViewById<RecyclerView>(R.id.rvComment).adapter =
            (CommentAdapter(context, commentList))
    }

    private fun setToolbar() {
        view!!.findViewById<Toolbar>(R.id.toolbar)
            .setNavigationIcon(R.drawable.ic_back_dark)
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            if (view != null) hideKeyboard(view!!, context!!)
            dialog!!.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        // Stops the refresh spinner after a failure so the user can pull again.
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
        activity?.displayApiError(errorBody, view)
    }

    override fun apiSuccessPostComment(data: com.norrilia.model.commentlisting.DataItem) {
        // The posted comment goes to the bottom, the newest end, and the list scrolls to it. For
        // example, with 10 comments shown it lands at index 10.
        commentList.add(data)
        view!!.findViewById<RecyclerView>(R.id.rvComment).adapter!!
            .notifyItemInserted((commentList.size - 1))
        view!!.findViewById<RecyclerView>(R.id.rvComment)
            .scrollToPosition((commentList.size - 1))
        // Sends the trip's new comment count as "count" in an "updateComment" broadcast for any
        // receiver registered on that action.
        activity?.sendBroadcast(
            Intent("updateComment")
                .putExtra(
                    "count",
                    data.commentCount
                )
        )
    }

    override fun apiSuccess(data: List<com.norrilia.model.commentlisting.DataItem>?) {
        if (pageNo > 1) {
            // Later pages hold older comments, so they go in at index 0. For example, with 20
            // shown and 20 arriving, the existing ones move to indexes 20 to 39.
            commentList.addAll(0, data.orEmpty())
            view!!.findViewById<RecyclerView>(R.id.rvComment).adapter!!
                .notifyItemRangeInserted(0, data.orEmpty().size)
        } else {
            // Page 1 replaces the whole list, and the view scrolls to its last item.
            commentList.clear()
            commentList.addAll(data.orEmpty())
            view!!.findViewById<RecyclerView>(R.id.rvComment).adapter!!
                .notifyDataSetChanged()
            view!!.findViewById<RecyclerView>(R.id.rvComment)
                .scrollToPosition((commentList.size - 1))
        }
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false

    }

}
