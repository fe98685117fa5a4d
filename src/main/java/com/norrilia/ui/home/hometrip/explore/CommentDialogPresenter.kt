/*
 * Sends the comment requests for CommentDialogFragment through the shared Retrofit API, passing
 * the stored app token with each call. Each outcome is reported back through the view attached via
 * BasePresenterImpl. Every callback goes through getView()?, so nothing is delivered while it
 * returns null.
 */
package com.norrilia.ui.home.hometrip.explore

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.PostComment
import com.norrilia.model.commentlisting.CommentListingResponse
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommentDialogPresenter : BasePresenterImpl<CommentDialogContract.View>(),
    CommentDialogContract.Presenter {
    override fun apiGetComments(map: HashMap<String, String>) {
        // The loader appears only for the first page, since later pages use the swipe spinner that
        // the fragment stops in its callbacks.
        if (map["pageNo"] == "1") getView()?.showLoader(true)
        RetrofitClient.getApi().apiGetAllComments(
            PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), map
        ).enqueue(object : Callback<CommentListingResponse> {
            override fun onResponse(
                call: Call<CommentListingResponse>?,
                response: Response<CommentListingResponse>
            ) {
                if (response.isSuccessful) {
                    // A successful body without data or comments reaches the view as null, which
                    // the fragment treats as an empty page.
                    getView()?.apiSuccess(response.body()?.data?.comments)
                } else {
                    getView()?.apiError(response.errorBody())
                }
                // The loader is hidden after success or error, including for pages where it was
                // never shown.
                getView()?.showLoader(false)
            }

            override fun onFailure(call: Call<CommentListingResponse>?, t: Throwable?) {
                getView()?.showLoader(false)
                getView()?.apiFaliure()
            }

        }
        )
    }

    /**
     * Posting neither shows nor hides the loader.
     */
    override fun apiPostComment(tripId: String, post: String) {
        RetrofitClient.getApi().apiPostComment(
            PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), tripId, post
        ).enqueue(object : Callback<PostComment> {
            override fun onResponse(call: Call<PostComment>?, response: Response<PostComment>) {
                if (response.isSuccessful) {
                    // A successful response without data leaves the list as it is.
                    response.body()?.data?.let { getView()?.apiSuccessPostComment(it) }
                } else {
                    getView()?.apiError(response.errorBody())
                }
            }

            override fun onFailure(call: Call<PostComment>?, t: Throwable?) {
                getView()?.apiFaliure()
            }
        }
        )
    }

}
