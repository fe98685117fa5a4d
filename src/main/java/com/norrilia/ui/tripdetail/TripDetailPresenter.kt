/*
 * Sends trip detail, like, save and cancel requests through the shared Retrofit API, each
 * authenticated with the token stored in preferences. Like and save are sent without telling the
 * view anything. Detail and cancel show the loader, pass either the parsed body or the error body
 * to the view, then hide the loader. Every view call goes through getView()?, so callbacks that
 * arrive with no view attached do nothing.
 */
package com.norrilia.ui.tripdetail

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.LikePojo
import com.norrilia.model.tripdetail.TripDetail
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TripDetailPresenter : BasePresenterImpl<TripDetailContract.View>(), TripDetailContract.Presenter {


    override fun apiLike(like: Boolean, _id: String) {
        // The server receives the flag as the text true or false.
        var check = "false"
        if (like) {
            check = "true"
        }
        // A missing token is sent as an empty string, and both callbacks ignore the outcome.
        RetrofitClient.api.apiLikeUnlikeTrip(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), _id, check).enqueue(object : Callback<LikePojo> {
            override fun onResponse(call: Call<LikePojo>, response: Response<LikePojo>) {

            }

            override fun onFailure(call: Call<LikePojo>, t: Throwable) {

            }

        })

    }

    override fun apiSaveTrip(like: Boolean, _id: String) {
        var check = "false"
        if (like) {
            check = "true"
        }
        RetrofitClient.api.apiSavedTrip(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), _id, check).enqueue(object : Callback<LikePojo> {
            override fun onResponse(call: Call<LikePojo>, response: Response<LikePojo>) {
            }

            override fun onFailure(call: Call<LikePojo>, t: Throwable) {
            }
        })
    }

    override fun apiCancelTrip(_id: String) {
        // Each path below hides this loader again, whether the call succeeds, returns an error
        // code or fails outright.
        getView()?.showLoader(true)
        RetrofitClient.api.apiCancelCreatorTrip(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), _id).enqueue(object : Callback<LikePojo> {
            override fun onResponse(call: Call<LikePojo>, response: Response<LikePojo>) {
                if (response.isSuccessful) {
                    // The data may be null when the body is empty, so the view has to accept a
                    // null value.
                    getView()?.apiDeleteSuccess(response.body()?.data)
                } else {
                    getView()?.apiError(response.errorBody())
                }
                getView()?.showLoader(false)
            }

            override fun onFailure(call: Call<LikePojo>, t: Throwable) {
                getView()?.showLoader(false)
                getView()?.apiFaliure()
            }

        })
    }

    /**
     * No token is added here; every request value comes from the caller's map.
     */
    override fun apiTripDetail(map: Map<String, String?>) {
        getView()?.showLoader(true)
        RetrofitClient.api.apiTripDetail(map).enqueue(object : Callback<TripDetail> {
            override fun onResponse(call: Call<TripDetail>?, response: Response<TripDetail>) {
                if (response.isSuccessful) {
                    getView()?.apiSuccess(response.body()?.data)
                } else {
                    getView()?.apiError(response.errorBody())
                }
                getView()?.showLoader(false)
            }

            override fun onFailure(call: Call<TripDetail>?, t: Throwable?) {
                getView()?.showLoader(false)
                getView()?.apiFaliure()
            }
        })
    }

}
