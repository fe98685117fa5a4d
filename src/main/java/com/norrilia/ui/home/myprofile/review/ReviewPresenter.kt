/*
 * Loads reviews for the stored app token and passes the outcome to the attached ReviewContract
 * view. The loader is shown before the request and hidden after either callback. A successful
 * response delivers the body's data, which may be null; HTTP errors go to apiError and transport
 * failures go to apiFaliure.
 */
package com.norrilia.ui.home.myprofile.review

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.myreviews.ReviewMain
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReviewPresenter : BasePresenterImpl<ReviewContract.View>(), ReviewContract.Presenter {

    override fun apiMyReviews() {
        view?.showLoader(true)
        RetrofitClient.getApi().apiGetMyReviews(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""))
                .enqueue(object : Callback<ReviewMain> {
                    // Retrofit calls onResponse for any HTTP status, so isSuccessful separates 2xx
                    // results from error bodies.
                    override fun onResponse(call: Call<ReviewMain>?, response: Response<ReviewMain>) {
                        if (response.isSuccessful) {
                            view?.let {
                                val main = response.body()
                                it.apiSuccess(main?.data)
                            }
                        } else view?.apiError(response.errorBody())
                        view?.showLoader(false)
                    }

                    override fun onFailure(call: Call<ReviewMain>?, t: Throwable?) {
                        view?.showLoader(false)
                        view?.apiFaliure()
                    }
                })
    }

}
