/*
 * Requests the chat listing with the stored token, sent exactly as stored, and reports the outcome
 * to the attached view. A successful status passes the body's data to apiSuccess, or null when the
 * body or its data is missing. Any other status passes the error body to apiError, and a transport
 * failure calls apiFaliure. Every path hides the loader, and each view call is skipped when no
 * view is attached.
 */
package com.norrilia.ui.home.chat

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.chatsummary.ChatSummary
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatPresenter : BasePresenterImpl<ChatContract.View>(), ChatContract.Presenter {
    override fun apiChatList() {
        val call =
            RetrofitClient.api.apiGetChatListing(
                PrefsManager.get().getString(AppConstants.APP_TOKEN, "")
            )
        call.enqueue(object : Callback<ChatSummary> {
            override fun onResponse(
                call: Call<ChatSummary>?,
                response: Response<ChatSummary>
            ) {
                if (response.isSuccessful) {
                    view?.apiSuccess(response.body()?.data)
                } else {
                    view?.apiError(errorBody = response.errorBody())
                }
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<ChatSummary>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }

        })
    }
}
