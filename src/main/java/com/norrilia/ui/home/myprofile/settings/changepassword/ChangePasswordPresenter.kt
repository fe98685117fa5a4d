/*
 * Sends the old and new passwords with the stored app token and reports the outcome to the
 * attached view. It follows the same pattern as the logout presenter: the loader is shown before
 * the asynchronous call and hidden once Retrofit answers. A successful response passes its parsed
 * body to apiSuccess, an HTTP error passes its error body to apiError, and a transport failure
 * calls apiFaliure.
 */
package com.norrilia.ui.home.myprofile.settings.changepassword

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.LikePojo
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangePasswordPresenter : BasePresenterImpl<ChangePasswordContract.View>(), ChangePasswordContract.Presenter {
    override fun apiChangePassword(oldPassword: String, newPassword: String) {
        view?.showLoader(true)

        // If no token is saved, an empty string is sent.
        RetrofitClient.api
                .apiChangePassword(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""),
                        oldPassword, newPassword)
                .enqueue(object : Callback<LikePojo> {
                    override fun onResponse(call: Call<LikePojo>?, response: Response<LikePojo>) {
                        if (response.isSuccessful)
                            // body() can be null even on a successful response, so the view must
                            // handle null.
                            view?.apiSuccess(response.body())
                        else
                            view?.apiError(response.errorBody())
                        // The loader is hidden only after the success or error callback has run.
                        view?.showLoader(false)
                    }

                    override fun onFailure(call: Call<LikePojo>?, t: Throwable?) {
                        // On failure the order is reversed: the loader is hidden before apiFaliure
                        // is called.
                        view?.showLoader(false)
                        view?.apiFaliure()
                    }

                })
    }
}
