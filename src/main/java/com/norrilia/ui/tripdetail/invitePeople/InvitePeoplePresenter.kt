/*
 * Sends the trip invite request and reports the outcome to the attached view. apiInvitel shows the
 * loader, posts the map with the saved app token, and in the callback hides the loader and calls
 * one view outcome method. Every view call is null-safe.
 */
package com.norrilia.ui.tripdetail.invitePeople

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.followunfollow.Follow
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InvitePeoplePresenter : BasePresenterImpl<InvitePeopleContract.View>() , InvitePeopleContract.Presenter {
    override fun apiInvitel(map:HashMap<String,String>) {
        view?.showLoader(true)
        // The token falls back to an empty string when none is saved.
        RetrofitClient.getApi().apiInviteToTrip(PrefsManager.get()
            .getString(AppConstants.APP_TOKEN,""),map)
            .enqueue(object  : Callback<Follow>{
                override fun onFailure(call: Call<Follow>?, t: Throwable?) {
                    view?.showLoader(false)
                    view?.apiFaliure()
                }

                override fun onResponse(call: Call<Follow>?, response: Response<Follow>) {
                    // Responses that are not successful go to apiError with the raw error body; on
                    // success, the body's data may still be null.
                    if (response.isSuccessful)
                        view?.apiSuccess(response.body()?.data)
                    else
                        view?.apiError(response.errorBody())
                    view?.showLoader(false)
                }

            })
    }
}
