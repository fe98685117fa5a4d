/*
 * Shows the reviews of another user's profile, lets the viewer sort them by rating with a spinner,
 * and opens a dialog to post a new rating with optional text. The RecyclerView adapter wraps
 * reviewList, so setData, apiSuccess and sortArray change that list in place and then notify the
 * adapter. Submitting the dialog passes a field map to ReviewPresenter, which reports back through
 * showLoader, apiSuccess, apiError or apiFaliure.
 */
package com.norrilia.ui.home.otherprofile

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.norrilia.R
import com.norrilia.model.UserData
import com.norrilia.model.otherprofile.ReviewItem
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSomeWWerror

import java.util.Collections

import okhttp3.ResponseBody

class ReviewFragment : Fragment(), ReviewContract.View {
    private val presenter = ReviewPresenter()
    private var loadingBox: LoadingDialog? = null
    /**
     * The adapter holds this same list, so it is only ever mutated and never reassigned; a new
     * list would leave the adapter showing stale data.
     */
    private val reviewList = ArrayList<ReviewItem>()
    private var dialog: Dialog? = null
    private var userData: UserData? = null
    /**
     * Read by sortArray on each call, so both spinner changes and newly posted reviews are sorted
     * by the currently chosen direction.
     */
    private var sortFlag = 0//0=low to high
    //1=high to low

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_review, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
        // The adapter must exist before setSpinner runs, because the spinner's selection callback
        // calls sortArray, which notifies rvRatings.adapter.
        setRecyclerViewReviews()
        setSpinner()
        setClickEvents()
    }

    private fun init(view: View) {
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
    }

    private fun setClickEvents() {
        view!!.findViewById<TextView>(R.id.tvReview).setOnClickListener {
            showDialog()
        }
    }

    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.let { showSomeWWerror(it) }
    }

    override fun apiSuccess(data: ReviewItem?) {
        // The dialog closes only on success; on an error or failure it stays open with its input,
        // so the user can submit again.
        dialog?.dismiss()
        reviewList.add(data!!)
        sortArray(sortFlag)
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.let { displayApiError(it, errorBody, view) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with attachView in init.
        presenter.detachView()
    }

    private fun showDialog() {
        // Profile data is re-read each time the dialog opens, so the name and picture follow what
        // is currently stored.
        userData =
            PrefsManager.get().getObject(AppConstants.USER_DATA, UserData::class.java)

        // A new dialog is built on each tap and replaces the field, so apiSuccess dismisses the
        // most recently opened one.
        dialog = Dialog(activity, R.style.CustomDialog)
        dialog?.setContentView(R.layout.dialog_write_review)
        val tvSubmit = dialog?.findViewById<TextView>(R.id.tvSubmit)
        val tvUserName = dialog?.findViewById<TextView>(R.id.tvUserName)
        val etReview = dialog?.findViewById<EditText>(R.id.etReview)
        val rating = dialog?.findViewById<RatingBar>(R.id.ratingBar)
        val ivImage = dialog?.findViewById<ImageView>(R.id.ivImage)
        tvUserName?.text = userData?.fullName
        Glide.with(context).load(userData?.profilePicURL?.original).apply(
            RequestOptions.circleCropTransform().error(R.drawable.drawable_ring)
        ).into(ivImage)
        tvSubmit?.setOnClickListener {
            // A zero rating blocks submission with a toast; if the network check fails, no request
            // is sent from here.
            if (rating?.rating == 0.0f) {
                Toast.makeText(activity, R.string.error_rating, Toast.LENGTH_SHORT).show()
            } else if (view != null && view?.context != null && isNetworkActive(
                    view?.context!!
                )
            ) {
                val map = HashMap<String, String>()
                // The text is trimmed and only sent when non-empty, so input of only spaces yields
                // a map with just userId and rating.
                val review = etReview?.text?.trim()
                if (review.toString().isNotEmpty()) {
                    map["review"] = review.toString()
                }
                // The target user's id comes from the parent fragment's arguments and defaults to
                // "" when the key is missing.
                map["userId"] = parentFragment?.arguments!!.getString("userId", "")
                map["rating"] = rating?.rating.toString()
                presenter.apiReview(map)
            }
        }

        dialog?.show()
    }

    private fun setSpinner() {
        val array = ArrayList<String>()
        array.add(getString(R.string.text_high))
        array.add(getString(R.string.text_low))
        // Position 0 is the high option and position 1 the low option, which is the order
        // onItemSelected maps to sortFlag values.
        val aa = ArrayAdapter<String>(activity, R.layout.spinner_item_12, R.id.text1, array)
        val spinner = view!!.findViewById<Spinner>(R.id.spinner)
        spinner.adapter = aa
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }

            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                when (position) {
                    0 -> {//0=high to low
                        sortFlag = 1
                    }
                    1 -> {//1=low to high
                        sortFlag = 0
                    }
                }
                sortArray(sortFlag)
            }
        }
    }

    private fun sortArray(sortFlag: Int) {
        // With flag 0, ratings 4, 2, 5 become 2, 4, 5; with flag 1 they become 5, 4, 2.
        Collections.sort(reviewList, object : Comparator<ReviewItem> {
            override fun compare(obj1: ReviewItem, obj2: ReviewItem): Int {
                return if (sortFlag == 0) {
                    obj1.rating!!.compareTo(obj2.rating!!)
                } else {
                    obj2.rating!!.compareTo(obj1.rating!!)
                }
            }
        })

        val rvRatings = view!!.findViewById<RecyclerView>(R.id.rvRatings)
        rvRatings.adapter.notifyDataSetChanged()
        // After re-sorting, the list scrolls back to the top so the first item in the new order is
        // visible; this is skipped when the list is empty.
        if (reviewList.isNotEmpty()) rvRatings.smoothScrollToPosition(0)

    }

    private fun setRecyclerViewReviews() {
        val rvRatings = view!!.findViewById<RecyclerView>(R.id.rvRatings)
        rvRatings.layoutManager = LinearLayoutManager(context)
        rvRatings.adapter = ReviewAdapter(context, reviewList)
    }

    /**
     * Appends to whatever the list already holds and does not sort, so incoming order is kept
     * until the spinner changes or a review is added. The empty-state text is only ever shown
     * here, never hidden.
     */
    fun setData(reviews: List<ReviewItem>) {
        if (reviews.isEmpty()) {
            view!!.findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
        }
        reviewList.addAll(reviews as ArrayList<ReviewItem>)
        val rvRatings = view!!.findViewById<RecyclerView>(R.id.rvRatings)
        rvRatings.adapter.notifyDataSetChanged()
    }
}
