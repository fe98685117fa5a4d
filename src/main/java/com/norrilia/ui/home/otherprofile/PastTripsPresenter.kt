/*
 * Fetches past trips asynchronously for the given query map and reports to whichever view is
 * attached when the call finishes, so a detached view gets nothing. A successful status delivers
 * the body's data, which may be null. Any other status delivers the error body, and a transport
 * failure calls apiFaliure. The loader is hidden in every case.
 */
package com.norrilia.ui.home.otherprofile

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.pasttrip.PastTripResponse
import com.norrilia.network.RetrofitClient

import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PastTripsPresenter : BasePresenterImpl<PastTripsContract.View>(), PastTripsContract.Presenter {

    override fun apiPastTrips(map: HashMap<String, String>) {
        RetrofitClient.api.apiGetPastTrips(map).enqueue(object : Callback<PastTripResponse> {
            override fun onResponse(call: Call<PastTripResponse>?, response: Response<PastTripResponse>) {
                if (response.isSuccessful) view?.apiSuccess(response.body()?.data)
                else view?.apiError(response.errorBody())
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<PastTripResponse>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })
    }
}
