/*
 * Sends the booked-trip and cancel requests through the shared Retrofit API with the stored app
 * token and passes each outcome to the attached view. A successful response hands over the body's
 * data, an unsuccessful one hands over the error body, and a transport failure calls apiFaliure.
 * The loader is hidden in every case. Every view call goes through a safe call, so a null view
 * skips it.
 */
package com.norrilia.ui.home.myprofile.participating

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.backend.CancelTrip
import com.norrilia.model.followunfollow.Follow
import com.norrilia.model.triplisting.TripListing
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ParticipatingPresenter : BasePresenterImpl<ParticipatingContract.View>(), ParticipatingContract.Presenter {

    override fun apiGetBookedTrips(pageNo: String) {
        // Only the first page shows the blocking loader, and later pages rely on the list's own
        // loader row.
        if (pageNo == "1")
            getView()?.showLoader(true)

        RetrofitClient.api.apiGetBookedTrips(
            PrefsManager.get().getString(AppConstants.APP_TOKEN, ""),
            pageNo
        ).enqueue(object : Callback<TripListing?> {
            override fun onResponse(call: Call<TripListing?>?, response: Response<TripListing?>) {
                if (response.isSuccessful)
                    getView()?.apiSuccess(response.body()?.data)
                else
                    getView()?.apiError(response.errorBody())
                // The loader is hidden after either outcome, so success and error both clear the
                // dialog.
                getView()?.showLoader(false)
            }

            override fun onFailure(call: Call<TripListing?>?, t: Throwable?) {
                getView()?.showLoader(false)
                getView()?.apiFaliure()
            }

        })
    }

    override fun apiCancelTrip(data: CancelTrip) {
        // Unlike paging, a cancel request always shows the loader, whatever page is currently
        // loaded.
        getView()?.showLoader(true)

        RetrofitClient.api.apiCancelTrip(
            PrefsManager.get().getString(AppConstants.APP_TOKEN, ""),
            data
        ).enqueue(object : Callback<Follow?> {
            override fun onResponse(call: Call<Follow?>?, response: Response<Follow?>) {
                if (response.isSuccessful)
                    getView()?.apiSuccessCancel(response.body()?.data)
                else
                    getView()?.apiError(response.errorBody())
                getView()?.showLoader(false)
            }

            override fun onFailure(call: Call<Follow?>?, t: Throwable?) {
                getView()?.showLoader(false)
                getView()?.apiFaliure()
            }

        })
    }

}
