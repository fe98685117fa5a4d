/*
 * Fetches one page of invited trips for the attached view, sending the stored app token and the
 * page number as a string. A successful response passes its data list, possibly null, to
 * apiSuccess, and any other response passes its error body to apiError. The loader dialog is shown
 * only for page "1".
 */
package com.norrilia.ui.home.myprofile.topinvites

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.invitedlist.InvitedData
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TopInvitesPresenter : BasePresenterImpl<ToInvitesContract.View>(), ToInvitesContract.Presenter {
    override fun apiInviteList(pageNo: String) {
        if (pageNo == "1") view?.showLoader(true)
        RetrofitClient.getApi().apiGetInvitedTripList(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), pageNo)
                .enqueue(object : Callback<InvitedData> {

                    override fun onResponse(call: Call<InvitedData>?, response: Response<InvitedData>) {
                        if (response.isSuccessful) {
                            view?.apiSuccess(response.body()?.data)
                        } else {
                            view?.apiError(response.errorBody())
                        }
                        // Hidden after apiSuccess or apiError has run, for every page, and before
                        // apiFaliure on failure.
                        view?.showLoader(false)
                    }

                    override fun onFailure(call: Call<InvitedData>?, t: Throwable?) {
                        view?.showLoader(false)
                        view?.apiFaliure()
                    }

                })

    }

}
