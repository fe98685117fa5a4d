/*
 * Sends the one-time code, or a resend request, with the stored app token and routes the reply to
 * the attached view. Both calls show the loader and then enqueue. Each response path hides the
 * loader: 2xx passes body data, other codes pass the error body, and a network failure calls
 * apiFaliure. Verify and resend report success through separate callbacks, so the screen can
 * navigate after one and only notify after the other.
 */
package com.norrilia.ui.loginsignup.verifyotp

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.User
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VerifyOtpPresenter : BasePresenterImpl<VerifyOtpContract.View>(), VerifyOtpContract.Presenter {

    override fun apiVerifyOtp(otp: String) {
        view?.showLoader(true)
        // The token comes from preferences, which is "" if none was saved, and is sent with the
        // code.
        RetrofitClient.getApi()
            .apiVerifyOtp(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), otp)
            .enqueue(object : Callback<User> {
                override fun onResponse(call: Call<User>?, response: Response<User>) {
                    if (response.isSuccessful) {
                        view?.apiSuccess(response.body()?.data)
                    } else {
                        view?.apiError(response.errorBody())
                    }
                    view?.showLoader(false)
                }

                override fun onFailure(call: Call<User>?, t: Throwable?) {
                    view?.showLoader(false)
                    view?.apiFaliure()
                }
            })

    }

    /**
     * Sends only the stored token; the server decides where the new code goes.
     */
    override fun apiResendOtp() {
        view?.showLoader(true)
        RetrofitClient.getApi()
            .apiResendOtp(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""))
            .enqueue(object : Callback<User> {
                override fun onResponse(call: Call<User>?, response: Response<User>) {
                    if (response.isSuccessful) {
                        // Calls a different callback from verify, so a resend never triggers the
                        // screen's navigation.
                        view?.apiResendSuccess(response.body()?.data)
                    } else {
                        view?.apiError(response.errorBody())
                    }
                    view?.showLoader(false)
                }

                override fun onFailure(call: Call<User>?, t: Throwable?) {
                    view?.showLoader(false)
                    view?.apiFaliure()
                }
            })
    }
}
