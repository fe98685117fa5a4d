/*
 * Runs the checklist's three requests through RetrofitClient with enqueue, and all three follow
 * one pattern. The loader is shown first. On an HTTP reply the presenter passes a success body's
 * data or the error body to the view, then hides the loader; on a failed call it hides the loader
 * and reports apiFaliure. Publish and add-package send the stored app token with the trip, while
 * the detail request sends only the query map.
 */
package com.norrilia.ui.home.createtrip.checklist

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.delete.DeleteData
import com.norrilia.model.tripdetail.TripData
import com.norrilia.model.tripdetail.TripDetail
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckListPresenter : BasePresenterImpl<CheckListContract.View>(),
    CheckListContract.Presenter {

    /**
     * `map` holds the query parameters (the checklist sends tripId) and is passed on unchanged.
     */
    override fun apiTripDetail(map: HashMap<String, String>) {
        view?.showLoader(true)
        RetrofitClient.getApi().apiTripDetail(map).enqueue(object : Callback<TripDetail> {
            override fun onResponse(call: Call<TripDetail>?, response: Response<TripDetail>) {
                if (response.isSuccessful) {
                    // A successful reply with no body gives the view null.
                    view?.apiSuccess(response.body()?.data)
                } else {
                    view?.apiError(response.errorBody())
                }
                // Hidden after the result in both branches, so the view's handler runs while the
                // loader is still up.
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<TripDetail>?, t: Throwable?) {
                // onFailure covers calls with no HTTP reply, such as a lost connection; the loader
                // is hidden before the failure shows.
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })
    }

    override fun apiPublishTrip(dataBackend: TripData) {
        view?.showLoader(true)
        // With no stored token, the empty string is sent.
        RetrofitClient.getApi().apiPublishTrip(
            PrefsManager.get().getString(AppConstants.APP_TOKEN, ""),
            dataBackend
        ).enqueue(object : Callback<DeleteData> {
            override fun onResponse(call: Call<DeleteData>?, response: Response<DeleteData>) {
                if (response.isSuccessful) {
                    view?.apiSuccessPublish(response.body()?.data)
                } else {
                    view?.apiError(response.errorBody())
                }
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<DeleteData>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })
    }

    override fun apiAddPackage(dataBackend: TripData) {
        view?.showLoader(true)
        // Same flow as publish, but success goes to apiSuccessPackage.
        RetrofitClient.getApi().apiAddPackage(
            PrefsManager.get().getString(AppConstants.APP_TOKEN, ""),
            dataBackend
        ).enqueue(object : Callback<DeleteData> {
            override fun onResponse(call: Call<DeleteData>?, response: Response<DeleteData>) {
                if (response.isSuccessful) {
                    view?.apiSuccessPackage(response.body()?.data)
                } else {
                    view?.apiError(response.errorBody())
                }
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<DeleteData>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })
    }
}
