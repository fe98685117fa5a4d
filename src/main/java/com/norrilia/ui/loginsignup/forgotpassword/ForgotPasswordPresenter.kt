/*
 * Sends the forgot-password request and sends its outcome to the attached view.
 */
package com.norrilia.ui.loginsignup.forgotpassword

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.LikePojo
import com.norrilia.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPasswordPresenter: BasePresenterImpl<ForgotPasswordContract.View>(), ForgotPasswordContract.Presenter {

    override fun apiForgot(email: String) {
        // The loader is shown before the asynchronous call. Every path below hides it again.
        getView()?.showLoader(true)

        RetrofitClient.api.apiForgotPassword(email).enqueue(object :Callback<LikePojo>{
            override fun onResponse(call: Call<LikePojo>?, response: Response<LikePojo>) {
                if (response.isSuccessful){
                    // A successful HTTP status passes the body's data, which is null if the body
                    // is empty. Any other status passes the raw error body.
                    getView()?.apiSuccess(response.body()?.data)
                }else{
                    getView()?.apiError(response.errorBody())
                }
                // On a response, the loader is hidden after the result callback. In onFailure it
                // is hidden before apiFaliure.
                getView()?.showLoader(false)
            }

            override fun onFailure(call: Call<LikePojo>?, t: Throwable?) {
                getView()?.showLoader(false)
                getView()?.apiFaliure()
            }

        })
    }

}
