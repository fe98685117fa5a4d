/*
 * Sends a create-trip request through Retrofit, authorised with the APP_TOKEN stored in
 * PrefsManager, and routes the outcome to the attached view. The loader is shown before the call
 * and hidden on every outcome.
 */
package com.norrilia.ui.home.createtrip.setuppayment

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.createtrip.CreateTripBackend
import com.norrilia.model.createtriresponse.Response
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import retrofit2.Call
import retrofit2.Callback

class SetUpPaymentPresenter : BasePresenterImpl<SetUpPaymentContract.View>(), SetUpPaymentContract.Presenter {
    override fun apiCreateTrip(dataBackend: CreateTripBackend) {
        view?.showLoader(true)
        val tripApI = RetrofitClient.getApi().apiCreateTrip(
            PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), dataBackend
        )
        tripApI.enqueue(object : Callback<Response> {
            override fun onResponse(call: Call<Response>?, response: retrofit2.Response<Response>) {
                // isSuccessful means a 2xx status. Any other status passes the error body to
                // apiError.
                if (response.isSuccessful) {
                    view?.apiSuccess(response.body()?.data)
                } else {
                    view?.apiError(response.errorBody())
                }
                // On a response the loader is hidden after the view's callback has run, but on
                // failure it is hidden before.
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<Response>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })
    }
}
