/*
 * Sends the logout request with the stored app token and passes the result to the attached
 * settings view. The loader is shown before the asynchronous call and hidden in both callbacks. A
 * non-successful HTTP response goes to apiError with its error body, and a transport failure goes
 * to apiFaliure.
 */
package com.norrilia.ui.home.myprofile.settings

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.User
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingsPresenter : BasePresenterImpl<SettingsContract.View>(), SettingsContract.Presenter {

    override fun apiLogout() {
        view?.showLoader(true)
        // If no token is saved, an empty string is sent.
        RetrofitClient.api.apiLogout(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""))
                .enqueue(object : Callback<User> {
                    override fun onResponse(call: Call<User>?, response: Response<User>) {
                        if (response.isSuccessful) {
                            // apiSuccess runs before showLoader(false), so the view starts its
                            // teardown while the loader is still showing.
                            view?.apiSuccess()
                        } else view?.apiError(response.errorBody())
                        view?.showLoader(false)
                    }

                    override fun onFailure(call: Call<User>?, t: Throwable?) {
                        view?.showLoader(false)
                        view?.apiFaliure()
                    }
                })

    }


}
