/*
 * Cancels one booking through the shared Retrofit API, using the token kept in preferences, and
 * reports to the attached view: apiSuccess with the response data, apiError with the error body,
 * or apiFaliure when the call itself fails.
 */
package com.norrilia.ui.tripdetail.travellers

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.LikePojo
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TravallerPresenter: BasePresenterImpl<TravellerContract.View>(),TravellerContract.Presenter  {

    override fun apiCancelTrip(bookingId: String,reason: String) {
        // The view may be gone by callback time; every call goes through view?, so results are
        // then simply dropped.
        view?.showLoader(true)
        RetrofitClient.getApi().apiCancelJoinee(PrefsManager.get().getString(AppConstants.APP_TOKEN,""),bookingId,reason).enqueue(object : Callback<LikePojo> {
            override fun onResponse(call: Call<LikePojo>?, response: Response<LikePojo>) {
                if (response.isSuccessful) view?.apiSuccess(response.body()?.data) else view?.apiError(response.errorBody())
                view?.showLoader(false)
            }
            override fun onFailure(call: Call<LikePojo>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })
    }
}
