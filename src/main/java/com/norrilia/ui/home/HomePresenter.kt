/*
 * Sends a friend-list update for one user and routes the result to the attached view: network
 * failure to apiFaliure, a 2xx response's data to apiSuccess, and any other response's error body
 * to apiError.
 */
package com.norrilia.ui.home

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.followunfollow.Follow
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomePresenter : BasePresenterImpl<HomeContract.View>(), HomeContract.Presenter {
    override fun apiUpdateFriends(userId: String?) {
        // The stored token falls back to an empty string if unset, and a null userId throws before
        // any request is enqueued.
        RetrofitClient.getApi().apiUpdateFriendList(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""),userId!!).enqueue(object :
            Callback<Follow> {
            override fun onFailure(call: Call<Follow>?, t: Throwable?) {
                getView()?.apiFaliure()
            }

            override fun onResponse(call: Call<Follow>?, response: Response<Follow>) {
                if (response.isSuccessful) {
                    getView()?.apiSuccess(response.body()?.data)
                } else {
                    getView()?.apiError(response.errorBody())
                }
            }

        })
    }

}
