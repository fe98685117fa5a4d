/*
 * Fetches the trips list with the token saved in preferences and reports the outcome to the
 * attached view. The loader is shown before the enqueued call and hidden on every outcome. An HTTP
 * error passes the raw error body, while a network failure only signals that the call failed.
 */
package com.norrilia.ui.home.myprofile.mytrips

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.mytrips.MyTripsResponse
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyTripsPresenter : BasePresenterImpl<MyTripsContract.View>(), MyTripsContract.Presenter {

    override fun apiMyTrips() {
        view?.showLoader(true)
        // A missing token is sent as an empty string; the call is still made.
        RetrofitClient.getApi().apiGetMyTrips(PrefsManager.get().getString(AppConstants.APP_TOKEN, "")).enqueue(object : Callback<MyTripsResponse> {
            override fun onResponse(call: Call<MyTripsResponse>?, response: Response<MyTripsResponse>) {
                if (response.isSuccessful) {
                    view?.apiSuccess(response.body()?.data)

                } else {
                    view?.apiError(response.errorBody())
                }
                view?.showLoader(false)

            }

            override fun onFailure(call: Call<MyTripsResponse>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })

    }
}
