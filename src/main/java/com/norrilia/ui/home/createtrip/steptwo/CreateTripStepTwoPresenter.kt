/*
 * Drives step two's network calls in the same way as the step-one presenter. Each method shows the
 * loader and queues a Retrofit call. The callback sends the body's data to a success method, a
 * non-2xx error body to apiError, or a transport failure to apiFaliure, and hides the loader in
 * each branch. This presenter offers image upload, trip create and trip edit, but no category
 * fetch. Create and edit read APP_TOKEN from PrefsManager on each call.
 */
package com.norrilia.ui.home.createtrip.steptwo

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.createtrip.CreateTripBackend
import com.norrilia.model.uploadimage.UploadImage
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateTripStepTwoPresenter : BasePresenterImpl<CreateTripStepTwoContract.View>(),
        CreateTripStepTwoContract.Presenter {
    /**
     * The upload result reaches apiSuccessImage, and a missing body gives null there.
     */
    override fun apiUploadImage(map: HashMap<String, RequestBody>) {
        view?.showLoader(true)
        RetrofitClient.api.apiUploadImage(map).enqueue(object : Callback<UploadImage> {
            override fun onResponse(call: Call<UploadImage>?, response: Response<UploadImage>) {
                // Non-2xx responses arrive here, not in onFailure, so this check routes them to
                // apiError.
                if (response.isSuccessful) {
                    response.body().let {
                        view?.apiSuccessImage(it?.data)
                    }
                } else {
                    view?.apiError(response.errorBody())
                }
                view?.showLoader(false)

            }

            override fun onFailure(call: Call<UploadImage>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })
    }

    /**
     * Edit and create send the same CreateTripBackend type; only the endpoint and the view
     * callback differ.
     */
    override fun apiEditTrip(dataBackend: CreateTripBackend) {
        view?.showLoader(true)
        RetrofitClient.api.apiEditTrip(PrefsManager.get().getString(AppConstants.APP_TOKEN,""), dataBackend)
                .enqueue(object : Callback<com.norrilia.model.createtriresponse.Response> {
                    override fun onResponse(call: Call<com.norrilia.model.createtriresponse.Response>?, response: Response<com.norrilia.model.createtriresponse.Response>) {
                        if (response.isSuccessful){
                            // body() may be null; let still runs, so apiSuccessEdit can receive
                            // null.
                            response.body().let {
                                view?.apiSuccessEdit(it?.data)
                            }
                        } else {
                            view?.apiError(response.errorBody())
                        }
                        // The loader is hidden after the view callback here, but in onFailure it
                        // is hidden before apiFaliure.
                        view?.showLoader(false)
                    }

                    override fun onFailure(call: Call<com.norrilia.model.createtriresponse.Response>?, t: Throwable?) {
                        view?.showLoader(false)
                        view?.apiFaliure()
                    }
                })

    }

    /**
     * The create result goes to apiSuccessCreate, and the token is read fresh from preferences for
     * each request.
     */
    override fun apiCreateTrip(dataBackend: CreateTripBackend) {
        view?.showLoader(true)
        RetrofitClient.api.apiCreateTrip(PrefsManager.get().getString(AppConstants.APP_TOKEN,""), dataBackend)
                .enqueue(object : Callback<com.norrilia.model.createtriresponse.Response> {
                    override fun onResponse(call: Call<com.norrilia.model.createtriresponse.Response>?, response: Response<com.norrilia.model.createtriresponse.Response>) {
                        if (response.isSuccessful){
                            response.body().let {
                                view?.apiSuccessCreate(it?.data)
                            }
                        } else {
                            view?.apiError(response.errorBody())
                        }
                        view?.showLoader(false)
                    }

                    override fun onFailure(call: Call<com.norrilia.model.createtriresponse.Response>?, t: Throwable?) {
                        view?.showLoader(false)
                        view?.apiFaliure()
                    }
                })
    }
}
