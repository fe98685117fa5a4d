/*
 * Runs the profile and logout requests for a ProfileContract.View, each sent with the app token
 * stored in preferences and queued asynchronously through Retrofit. Each callback reports success,
 * a non-2xx error body or a transport failure to the view, and hides the loader in every branch;
 * only logout also shows the loader before sending.
 */
package com.norrilia.ui.home.myprofile

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.User
import com.norrilia.model.myprofile.MyProfileResponse
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfilePresenter : BasePresenterImpl<ProfileContract.View>(),
    ProfileContract.Presenter {
    override fun apiMyProfile() {
        // If no token is stored, an empty string is sent.
        RetrofitClient.api.apiGetMyProfile(
            PrefsManager.get().getString(
                AppConstants.APP_TOKEN,
                ""
            )
        )
            .enqueue(object : Callback<MyProfileResponse?> {
                override fun onResponse(
                    call: Call<MyProfileResponse?>?,
                    response: Response<MyProfileResponse?>
                ) {
                    if (response.isSuccessful) {
                        // A 2xx reply with an empty body still counts as success and passes null
                        // data to the view.
                        view?.apiSuccess(response.body()?.data)
                    } else
                        view?.apiError(response.errorBody())
                    view?.showLoader(false)
                }

                override fun onFailure(call: Call<MyProfileResponse?>?, t: Throwable?) {
                    view?.showLoader(false)
                    view?.apiFaliure()
                }
            })
    }

    override fun apiLogout() {
        view?.showLoader(true)
        RetrofitClient.api.apiLogout(
            PrefsManager.get().getString(
                AppConstants.APP_TOKEN,
                ""
            )
        )
            .enqueue(object : Callback<User?> {
                override fun onResponse(
                    call: Call<User?>?,
                    response: Response<User?>
                ) {
                    // The reply body is not read; any 2xx status alone triggers the view's logout
                    // handling.
                    if (response.isSuccessful) {

                        view?.apiSuccessLogout()
                    } else
                        view?.apiError(response.errorBody())
                    view?.showLoader(false)
                }

                override fun onFailure(call: Call<User?>?, t: Throwable?) {
                    view?.showLoader(false)
                    view?.apiFaliure()
                }
            })
    }
}
