/*
 * Runs the two network calls for the report screen on Retrofit's async queue and passes each
 * outcome to the attached view. Every call shows the loader before it is enqueued and hides it in
 * both callbacks. A non-2xx response goes to apiError with its error body, and a transport failure
 * goes to apiFaliure. getView() is called with ?. each time, so a null view skips the callback.
 */
package com.norrilia.ui.home.myprofile.settings.reportproblem

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.User
import com.norrilia.model.uploadimage.UploadImage
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import java.util.HashMap

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReportPresenter : BasePresenterImpl<ReportContract.View>(), ReportContract.Presenter {

    override fun apiReport(map: HashMap<String, String>) {
        getView()?.showLoader(true)
        // Sends the saved token, or an empty string when none is stored, together with the form
        // map.
        RetrofitClient.api.apiReport(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), map)
            .enqueue(object : Callback<User> {
                override fun onFailure(call: Call<User>?, t: Throwable?) {
                    getView()?.showLoader(false)
                    getView()?.apiFaliure()
                }

                override fun onResponse(call: Call<User>?, response: Response<User>) {
                    // Only the status code is checked; the User body is not read.
                    if (response.isSuccessful) {
                        getView()?.apiSuccess()
                    } else {
                        getView()?.apiError(response.errorBody())
                    }
                    // The loader is hidden after the result callback, so apiSuccess navigates back
                    // before the loader closes.
                    getView()?.showLoader(false)

                }
            })
    }

    override fun apiUploadImage(map: HashMap<String, RequestBody>) {
        getView()?.showLoader(true)
        RetrofitClient.api.apiUploadImage(map).enqueue(object : Callback<UploadImage> {
            override fun onFailure(call: Call<UploadImage>?, t: Throwable?) {
                getView()?.showLoader(false)
                getView()?.apiFaliure()
            }

            override fun onResponse(call: Call<UploadImage>?, response: Response<UploadImage>) {
                if (response.isSuccessful) {
                    // The body may be null, in which case apiSuccessImage receives null.
                    val image = response.body()
                    getView()?.apiSuccessImage(image?.data)
                } else {
                    getView()?.apiError(response.errorBody())
                }
                getView()?.showLoader(false)
            }
        })
    }
}
