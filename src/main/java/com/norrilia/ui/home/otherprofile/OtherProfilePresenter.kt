/*
 * Runs the other-profile screen's Retrofit calls and passes the results to the attached view. On a
 * reply, each method sends the body's data to the matching success callback, or the raw error body
 * to apiError, and then hides the loader. A transport failure hides the loader and calls
 * apiFaliure. apiUpdateToken and apiFollow attach the stored auth token, while apiOtherProfile and
 * apiGetInst send none. apiGetInst hides the loader without having shown it.
 */
package com.norrilia.ui.home.otherprofile

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.User
import com.norrilia.model.followunfollow.Follow
import com.norrilia.model.instaimages.InstaImages
import com.norrilia.model.otherprofile.OtherProfileResponse
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OtherProfilePresenter : BasePresenterImpl<OtherProfileContract.View>(), OtherProfileContract.Presenter {
    override fun apiUpdateToken(map: HashMap<String, String>) {
        view?.showLoader(true)
        RetrofitClient.api.apiUpdateToken(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), map).enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>?, response: Response<User>) {
                if (response.isSuccessful) {
                    // Which apiSuccess overload is called depends on the static type of User.data.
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

    override fun apiFollow(userId: String?, action: Int) {
        // This maps action to the request flag: 0 gives false, and any other value, such as 1 or
        // −1, gives true.
        val flag = if (action == 0) {
            false
        } else {
            true
        }
        view?.showLoader(true)
        // userId!! throws NullPointerException for a null id before the request is built.
        RetrofitClient.api.apiFollow(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), userId!!, flag).enqueue(object : Callback<Follow> {
            override fun onResponse(call: Call<Follow>?, response: Response<Follow>) {
                if (response.isSuccessful) {
                    view?.apiSuccessFollow(response.body()?.data)
                } else {
                    view?.apiError(response.errorBody())
                }
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<Follow>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }

        })


    }

    override fun apiOtherProfile(map: Map<String, String?>) {
        view?.showLoader(true)
        // The map is forwarded as given, and its type allows null values.
        RetrofitClient.api.apiGetOtherProfile(map).enqueue(object : Callback<OtherProfileResponse> {
            override fun onResponse(call: Call<OtherProfileResponse>?, response: Response<OtherProfileResponse>) {
                if (response.isSuccessful) {
                    // This resolves to apiSuccess(Data?), the other-profile overload.
                    view?.apiSuccess(response.body()?.data)
                } else {
                    view?.apiError(response.errorBody())
                }
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<OtherProfileResponse>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }

        })
    }

    override fun apiGetInst(userId: String, pageNo: String) {
        // No auth token is sent, and both arguments are non-null by type.
        RetrofitClient.api.apiGetInstaImages(userId, pageNo).enqueue(object : Callback<InstaImages> {
            override fun onResponse(call: Call<InstaImages>?, response: Response<InstaImages>) {
                if (response.isSuccessful) {
                    view?.apiSuccessInsta(response.body()?.data)
                } else {
                    view?.apiError(response.errorBody())
                }
                // The loader is hidden here even though this method never called showLoader(true).
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<InstaImages>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })
    }

}
