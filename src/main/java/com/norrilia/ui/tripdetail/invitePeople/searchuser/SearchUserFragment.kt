/*
 * Shows a search box for finding users to invite to a trip, with matches listed below. The
 * fragment owns one list and hands that same instance to the adapter, so results are copied into
 * it in place and the adapter is then notified. Pressing the search key sends the trimmed query
 * and the tripId argument to the presenter, which answers through apiSuccess, apiError or
 * apiFaliure. The presenter is attached in onViewCreated and detached in onDestroyView.
 */
package com.norrilia.ui.tripdetail.invitePeople.searchuser

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import com.norrilia.R
import com.norrilia.model.searchuser.SearchUserData
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.displayApiError
import com.norrilia.utils.hideKeyboard
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import kotlinx.android.synthetic.main.fragment_search.*

import okhttp3.ResponseBody

class SearchUserFragment : Fragment(), SearchUserContract.View {

    private var loadingBox: LoadingDialog? = null

    private val presenter = SearchUserPresenter()
    /**
     * Shared with SearchUserAdapter, so its contents must be replaced rather than the reference,
     * or the adapter keeps showing the old list.
     */
    private val list = arrayListOf<SearchUserData>()
    /**
     * Create and inflate fragment view
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)

    }

    /**
     * On view created
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        setRecyclerView()
        setClickEvent()
    }

    private fun init(view: View) {
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
    }

    /**
     * API error callback from presenter
     */
    override fun apiError(errorBody: ResponseBody?) {
        // The error body is shown anchored to the results list, and only while the fragment still
        // has a context.
        context?.displayApiError(errorBody, rvUser)

    }

    override fun apiSuccess(data: List<SearchUserData>?) {
        list.clear()
        // Null data counts as empty: the list is cleared and tvGone is shown instead of rows.
        list.addAll(data.orEmpty())
        rvUser.adapter.notifyDataSetChanged()
        if (list.isEmpty())
            tvGone.visibility = View.VISIBLE
        else
            tvGone.visibility = View.GONE

    }

    /**
     * Show -Hide  loader from presenter
     */
    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    /**
     * Displays Failure message from API
     */
    override fun apiFaliure() {
        rvUser?.showSomeWWerror()
    }


    /**
     * initialise click event
     */
    private fun setClickEvent() {
        tvCancel.setOnClickListener {
            activity?.onBackPressed()
        }
        etSearch.setOnEditorActionListener { view, actionId, _ ->
            when (actionId and EditorInfo.IME_MASK_ACTION) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    // Empty text does nothing; text made only of spaces passes this check and is
                    // sent as an empty query after trim.
                    if (etSearch?.text.toString().isNotEmpty()) {
                        tvCancel.visibility = View.VISIBLE
                        // Offline, a snackbar takes the place of the request; the keyboard is
                        // hidden in both cases.
                        if (context?.let { isNetworkActive(it) } == true)
                            presenter.apiSearchUser(
                                    etSearch?.text.toString().trim(),
                                    arguments!!.getString("tripId", ""))
                        else
                            etSearch?.showSnack(R.string.network_error)
                        hideKeyboard(view, context!!)
                    }
                }
            }
            // Every editor action is reported as handled, including ones that are not a search.
            true
        }

    }

    /**
     *  set RecyclerView
     */
    private fun setRecyclerView() {
        rvUser.layoutManager = LinearLayoutManager(context)
        // Needs fragment arguments to be set; a missing tripId becomes an empty string.
        rvUser.adapter = SearchUserAdapter(context, list, arguments!!.getString("tripId", ""))

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching here lets callbacks that arrive after the view is destroyed find no view; the
        // next onViewCreated attaches again.
        presenter.detachView()
    }
}
