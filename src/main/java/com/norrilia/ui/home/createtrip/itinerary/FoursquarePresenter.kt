/*
 * Runs the two network requests behind FoursquareContract and reports each outcome to the attached
 * view. Each call shows the loader, enqueues an asynchronous Retrofit request, then hands the view
 * either the body or the error body on a response, or apiFaliure on failure. The loader is hidden
 * on every path. Every view call goes through getView()?., so a callback that arrives when no view
 * is returned does nothing.
 */
package com.norrilia.ui.home.createtrip.itinerary

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.foursquare.MainPojo
import com.norrilia.model.uploadimage.UploadImage
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants

import java.util.HashMap

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FoursquarePresenter : BasePresenterImpl<FoursquareContract.View>(), FoursquareContract.Presenter {
    override fun apiGetPlaces(section: String, latLng: String) {
        getView()?.showLoader(true)
        // Endpoint, client credentials and version come from AppConstants; section and latLng go
        // straight into the request beside a fixed "50".
        val call = RetrofitClient.getApi().apiExplore(AppConstants.FOURSQUARE_URL, AppConstants.CLIENT_ID, AppConstants.CLIENT_SECRET, AppConstants.VERSION_FOURSQAURE, "50", section, latLng)
        call.enqueue(object : Callback<MainPojo> {
            override fun onResponse(call: Call<MainPojo>?, response: Response<MainPojo>) {
                if (response.isSuccessful) {
                    getView()?.apiSuccess(response.body())
                } else {
                    getView()?.apiError(response.errorBody())
                }
                // Runs after either branch, so the loader closes for both success and HTTP error.
                getView()?.showLoader(false)
            }

            override fun onFailure(call: Call<MainPojo>?, t: Throwable?) {
                // On a transport failure the Throwable is not passed on; the view only learns that
                // the call failed.
                getView()?.showLoader(false)
                getView()?.apiFaliure()
            }
        })
    }

    override fun apiUploadImage(map: HashMap<String, RequestBody>) {
        getView()?.showLoader(true)
        val call = RetrofitClient.getApi().apiUploadImage(map)
        call.enqueue(object : Callback<UploadImage> {
            override fun onResponse(call: Call<UploadImage>?, response: Response<UploadImage>) {
                if (response.isSuccessful) {
                    // Only the data field is handed on; a null body yields null instead of an
                    // exception.
                    getView()?.apiSuccessImage(response.body()?.data)
                } else {
                    getView()?.apiError(response.errorBody())
                }
                getView()?.showLoader(false)
            }

            override fun onFailure(call: Call<UploadImage>?, t: Throwable?) {
                getView()?.showLoader(false)
                getView()?.apiFaliure()
            }
        })
    }
}
