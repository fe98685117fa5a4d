/*
 * Loads one-to-one chat conversation data from the server and passes the outcome to the attached
 * view. The request sends the stored app token together with the caller's parameters. The loader
 * is hidden after every response or failure, and the result goes to apiSuccess, apiError or
 * apiFaliure.
 */
package com.norrilia.ui.home.chat.chatonetoone

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.chatconversation.ChatConversationMain
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatOneToOnePresenter : BasePresenterImpl<ChatOneToOneContract.View>(), ChatOneToOneContract.Presenter {

    override fun apiChatList(map: HashMap<String, String>) {
        RetrofitClient.getApi().apiGetOneToOneChat(
            PrefsManager.get().getString(AppConstants.APP_TOKEN, ""),map).enqueue(object : Callback<ChatConversationMain> {
            override fun onResponse(call: Call<ChatConversationMain>?, response: Response<ChatConversationMain>) {
                if (response.isSuccessful) {
                    // A successful HTTP status with an empty body passes null data to the view.
                    view?.apiSuccess(response.body()?.data)
                } else {
                   view?.apiError(response.errorBody())
                }
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<ChatConversationMain>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })
    }
}
