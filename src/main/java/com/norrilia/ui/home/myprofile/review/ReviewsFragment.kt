/*
 * Shows the reviews loaded by ReviewPresenter in a list that a spinner reorders by rating.
 * onViewCreated hides tvReview, attaches the presenter, creates the loading dialog and spinner,
 * and wires the list over reviewList. It requests data only when the network is active. The
 * presenter answers through showLoader, apiSuccess, apiError and apiFaliure. apiSuccess refills
 * reviewList, which ReviewAdapter displays by reference, and sortArray reorders that same list in
 * place.
 */
package com.norrilia.ui.home.myprofile.review

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.norrilia.R
import com.norrilia.model.myreviews.ReviewData
import com.norrilia.model.otherprofile.ReviewItem
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.ui.home.otherprofile.ReviewAdapter
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror
import java.util.Collections
import kotlinx.android.synthetic.main.fragment_my_reviews.view.*
import okhttp3.ResponseBody

class ReviewsFragment : Fragment(), ReviewContract.View {
    private var loadingBox: LoadingDialog? = null
    private var sortFlag: Int = 0

    /**
     * Attached in init and detached in onDestroyView.
     */
    private val presenter = ReviewPresenter()
    private val reviewList = ArrayList<ReviewItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_my_reviews, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init must run before the request, because it attaches the presenter and creates the
        // loading dialog that showLoader(true) uses.
        init(view)
        setRecyclerViewReviews()
        setToolbar()
        // When offline, no request is sent, and the list stays empty until the view is created
        // again.
        if (view.context?.isNetworkActive() == true) presenter.apiMyReviews() else view.showSnack(R.string.network_error)
    }

    private fun setToolbar() {
        view!!.toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    private fun init(view: View) {
        this.view!!.tvReview.visibility = View.GONE
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
        setSpinner()
    }

    private fun setRecyclerViewReviews() {
        view!!.rvRatings.layoutManager = LinearLayoutManager(context)
        view!!.rvRatings.adapter = ReviewAdapter(context, reviewList)
    }

    override fun apiSuccess(data: ReviewData?) {
        reviewList.clear()
        // Null data or null reviews give an empty list. New items keep the response order until
        // the spinner next calls sortArray.
        reviewList.addAll(data?.reviews.orEmpty() as List<ReviewItem>)
        view!!.rvRatings.adapter.notifyDataSetChanged()
    }

    private fun setSpinner() {
        val strings = ArrayList<String>()
        strings.add(getString(R.string.text_high))
        strings.add(getString(R.string.text_low))
        // Each label goes into the view with id title inside spinner_item_12. Position 0 holds the
        // high label and position 1 the low one.
        val aa = ArrayAdapter<String>(activity!!, R.layout.spinner_item_12, R.id.title, strings)
        view!!.spinner.adapter = aa
        view!!.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // "high" first sorts descending (flag 1), "low" first ascending (flag 0)
                when (position) {
                    0 -> sortFlag = 1
                    1 -> sortFlag = 0
                }
                sortArray(sortFlag)
            }
        }
    }

    /**
     * Sorts reviewList in place, and every item needs a non-null rating. For ratings 3.5, 4.0 and
     * 2.0, flag 1 gives 4.0, 3.5, 2.0 and flag 0 gives 2.0, 3.5, 4.0.
     */
    private fun sortArray(flag: Int) {
        Collections.sort(reviewList, object : Comparator<ReviewItem> {
            override fun compare(obj1: ReviewItem, obj2: ReviewItem): Int {
                return if (flag == 0) {
                    java.lang.Float.compare(obj1.rating!!, obj2.rating!!)
                } else {
                    java.lang.Float.compare(obj2.rating!!, obj1.rating!!)
                }
            }
        })

        view!!.rvRatings.adapter.notifyDataSetChanged()
        // Scrolling back to the top is skipped for an empty list.
        if (reviewList.isNotEmpty()) {
            view!!.rvRatings.smoothScrollToPosition(0)
        }
    }

    override fun apiError(errorBody: ResponseBody?) {
        // Parsing and showing the error body are handed to displayApiError, which also receives
        // the root view.
        activity?.displayApiError(errorBody, view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching clears the view so late callbacks find no view to update.
        presenter.detachView()
    }


}
