/*
 * Posts a new review to the server with the stored app token and forwards the outcome to the
 * attached view. The loader is turned on before the call and off after every outcome.
 */
package com.norrilia.ui.home.otherprofile

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.reviewadd.AddReview
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReviewPresenter : BasePresenterImpl<ReviewContract.View>(), ReviewContract.Presenter {
    override fun apiReview(map: HashMap<String, String>) {
        getView()?.showLoader(true)
        // The token is read from preferences and is "" when none is stored.
        RetrofitClient.getApi().apiReview(
            PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), map
        ).enqueue(object : Callback<AddReview> {
            override fun onFailure(call: Call<AddReview>?, t: Throwable?) {
                getView()?.showLoader(false)
                getView()?.apiFaliure()
            }

            override fun onResponse(call: Call<AddReview>?, response: Response<AddReview>) {
                // Non-2xx responses pass their error body to the view instead of data.
                if (response.isSuccessful) {
                    val review = response.body()
                    getView()?.apiSuccess(review?.data)
                } else {
                    getView()?.apiError(response.errorBody())
                }
                getView()?.showLoader(false)
            }
        })
    }
}
