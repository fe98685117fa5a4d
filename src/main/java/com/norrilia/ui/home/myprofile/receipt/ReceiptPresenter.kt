/*
 * Loads the receipt list for the stored app token and reports the result to the attached view.
 * apiMyReceipts shows the loader and enqueues the request. The callback then sends success data to
 * apiSuccess, HTTP error bodies to apiError and transport failures to apiFaliure. The loader is
 * hidden on every path, and each view call is skipped when no view is attached.
 */
package com.norrilia.ui.home.myprofile.receipt

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.paymenthistory.PaymentData
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReceiptPresenter : BasePresenterImpl<ReceiptContract.View>(), ReceiptContract.Presenter {
    override fun apiMyReceipts() {
        view?.showLoader(true)
        // When no token is stored, an empty string is sent.
        RetrofitClient.getApi().apiGetMyReceipts(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""))
                .enqueue(object : Callback<PaymentData> {
                    override fun onResponse(call: Call<PaymentData>?, response: Response<PaymentData>) {
                        if (response.isSuccessful) {
                            view?.let {
                                val data = response.body()
                                it.apiSuccess(data?.data)
                            }
                        } else view?.apiError(response.errorBody())
                        view?.showLoader(false)
                    }

                    override fun onFailure(call: Call<PaymentData>?, t: Throwable?) {
                        view?.showLoader(false)
                        view?.apiFaliure()
                    }
                })
    }

}
