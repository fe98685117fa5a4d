/*
 * Connects the notification screen to the REST API. Each method reads the saved auth token from
 * PrefsManager and enqueues an asynchronous Retrofit call. A successful reply goes to the view's
 * success callback, a non-2xx reply passes its raw error body to apiError, and a transport failure
 * calls apiFaliure. In every case the loader is hidden afterwards, but neither method turns it on
 * itself.
 */
package com.norrilia.ui.home.notification

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.notifications.NotificationData
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationPresenter : BasePresenterImpl<NotificationContract.View>(), NotificationContract.Presenter {
    override fun apiDeleteNotifications(id:String?) {
        // A null id is sent as an empty string, and the token is sent as "" when none is stored.
        RetrofitClient.api.apiDeleteNotification(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""),id?:"").enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>?, response: Response<Any>) {
                if(response.isSuccessful){
                 view?.apiNotificationDeleteSuccessSuccess()
                }else{
                    view?.apiError(response.errorBody())
                }
                // This runs after both branches, so the loader is cleared whether the delete
                // worked or not.
                view?.showLoader(false)

            }

            override fun onFailure(call: Call<Any>?, t: Throwable?) {
                view?.apiFaliure()
                view?.showLoader(false)
            }
        })
    }

    override fun apiGetNotifications(pageNo: String?) {
        // pageNo!! throws NullPointerException for a null page before any request is enqueued.
        RetrofitClient.api.apiGetNotifications(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""),pageNo!!).enqueue(object : Callback<NotificationData>{
            override fun onResponse(call: Call<NotificationData>?, response: Response<NotificationData>) {
                if (response.isSuccessful){
                    view?.apiSuccess(response.body()?.data)
                }else{
                    view?.apiError(response.errorBody())
                }
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<NotificationData>?, t: Throwable?) {
                view?.apiFaliure()
                view?.showLoader(false)
            }
        })
    }

}
