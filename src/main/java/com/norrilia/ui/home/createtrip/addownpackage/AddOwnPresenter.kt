/*
 * Uploads a picked image's multipart map through RetrofitClient and reports back to the attached
 * view. The loader is shown before the call and hidden in both callbacks. A successful response
 * passes the body's data, which may be null, to apiSuccessImage; an HTTP error passes the error
 * body to apiError; a transport failure calls apiFaliure.
 */
package com.norrilia.ui.home.createtrip.addownpackage

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.uploadimage.UploadImage
import com.norrilia.network.RetrofitClient

import java.util.HashMap

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddOwnPresenter : BasePresenterImpl<AddOwnPackageContract.View>(), AddOwnPackageContract.Presenter {
    override fun apiUploadImage(map: HashMap<String, RequestBody>) {
        // Each use of getView() is null-safe, so a view detached before the callback just gets no
        // updates.
        getView()?.showLoader(true)
        RetrofitClient.api.apiUploadImage(map).enqueue(object : Callback<UploadImage?> {
            override fun onResponse(call: Call<UploadImage?>?, response: Response<UploadImage?>) {
                if (response.isSuccessful) {
                    getView()?.apply {
                        apiSuccessImage(response.body()?.data)
                    }
                } else {
                    getView()?.apiError(response.errorBody())
                }
                getView()?.showLoader(false)
            }

            override fun onFailure(call: Call<UploadImage?>?, t: Throwable?) {
                getView()?.showLoader(false)
                getView()?.apiFaliure()
            }
        })
    }
}
