/*
 * Fetches the user's payment history with the stored app token and forwards the outcome to the
 * attached view, keeping the loader visible while the request runs.
 */
package com.norrilia.ui.home.myprofile.payments

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.paymenthistory.PaymentData
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentsPresenter : BasePresenterImpl<PaymentsContract.View>(), PaymentsContract.Presenter {

    override fun apiMyPayments() {

        view?.showLoader(true)

        RetrofitClient.api.apiGetAllPayments(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""))
            .enqueue(object : Callback<PaymentData> {
                override fun onFailure(call: Call<PaymentData>?, t: Throwable?) {
                    // On a network failure the loader is hidden before the error is shown.
                    view?.showLoader(false)
                    view?.apiFaliure()
                }

                override fun onResponse(call: Call<PaymentData>?, response: Response<PaymentData>) {
                    if (response.isSuccessful)
                        // A non-successful response is passed on as its error body. In both cases
                        // the loader is hidden afterwards.
                        view?.apiSuccess(response.body()?.data)
                    else view?.apiError(response.errorBody())

                    view?.showLoader(false)
                }
            })
    }
}
