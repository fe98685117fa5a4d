/*
 * Runs the step-one network calls and reports each result to the view. Each public method shows
 * the loader, queues one Retrofit call and returns at once. When the call completes, the callback
 * sends the body's data to the matching success method. An unsuccessful HTTP status sends its
 * error body to apiError, and a transport failure calls apiFaliure. The loader is hidden in every
 * branch. Create and edit also pass the stored APP_TOKEN. Every view access uses a safe call, so a
 * result that arrives while view is null is dropped.
 */
package com.norrilia.ui.home.createtrip.stepone

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.category.ResponseCat
import com.norrilia.model.createtrip.CreateTripBackend
import com.norrilia.model.uploadimage.UploadImage
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateTripStepOnePresenter : BasePresenterImpl<CreateTripStepOneContract.View>(),
        CreateTripStepOneContract.Presenter {

    /**
     * Fetches the category list. The view gets the list, or null when the response has no body or
     * no data.
     */
    override fun apiGetCategories() {
        view?.showLoader(true)
        RetrofitClient.api.apiGetCategory().enqueue(object : Callback<ResponseCat> {
            override fun onResponse(call: Call<ResponseCat>?, response: Response<ResponseCat>) {
                // isSuccessful is true only for 2xx statuses. Any other status still arrives in
                // onResponse and goes to apiError, not onFailure.
                if (response.isSuccessful) {
                    // let runs even when body() is null, so the success callback is called with
                    // null rather than skipped.
                    response.body().let {
                        view?.apiSuccessCat(it?.data)
                    }
                } else {
                    view?.apiError(response.errorBody())
                }
                // Here the loader is hidden after the view callback, whereas onFailure hides it
                // first.
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<ResponseCat>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })
    }

    /**
     * Sends map as the upload request and passes the returned UploadImageResult, or null, to
     * apiSuccessImage.
     */
    override fun apiUploadImage(map: HashMap<String, RequestBody>) {
        view?.showLoader(true)
        RetrofitClient.api.apiUploadImage(map).enqueue(object : Callback<UploadImage> {
            override fun onResponse(call: Call<UploadImage>?, response: Response<UploadImage>) {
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

    override fun apiCreateTrip(dataBackend: CreateTripBackend) {
        view?.showLoader(true)
        // The token is read from PrefsManager on each call and passed before the trip payload.
        RetrofitClient.api.apiCreateTrip(PrefsManager.get().getString(AppConstants.APP_TOKEN,""), dataBackend)
                .enqueue(object : Callback<com.norrilia.model.createtriresponse.Response> {
                    override fun onResponse(call: Call<com.norrilia.model.createtriresponse.Response>?, response: Response<com.norrilia.model.createtriresponse.Response>) {
                        if (response.isSuccessful) {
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

    /**
     * Same flow as apiCreateTrip but uses the edit endpoint. The result goes to apiSuccessEdit, so
     * the view can tell an update from a new trip.
     */
    override fun apiEditTrip(dataBackend: CreateTripBackend) {
        view?.showLoader(true)
        RetrofitClient.api.apiEditTrip(PrefsManager.get().getString(AppConstants.APP_TOKEN,""), dataBackend)
                .enqueue(object : Callback<com.norrilia.model.createtriresponse.Response> {
                    override fun onResponse(call: Call<com.norrilia.model.createtriresponse.Response>?, response: Response<com.norrilia.model.createtriresponse.Response>) {
                        if (response.isSuccessful){
                            response.body().let {
                                view?.apiSuccessEdit(it?.data)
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
