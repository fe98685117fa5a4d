/*
 * Sends profile edits and image uploads through the shared Retrofit API and reports each outcome
 * to the attached view. Each call shows the loader before it is queued and hides it again after a
 * response or a failure. A successful response passes the body's data, a non-2xx response passes
 * the raw error body, and a network failure calls apiFaliure. All view calls are null-safe, so a
 * detached view just misses results.
 */
package com.norrilia.ui.home.myprofile.editprofile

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

class EditProfilePresenter : BasePresenterImpl<EditProfileContract.View>(), EditProfileContract.Presenter {

    override fun apiEditProfile(map: HashMap<String, String>) {
        view?.showLoader(true)
        // The saved app token is sent with the edit request, while the upload call below sends no
        // token.
        RetrofitClient.getApi().apiEditProfile(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), map).enqueue(object :
            Callback<User> {
            override fun onResponse(call: Call<User>?, response: Response<User>) {
                if (response.isSuccessful) {
                    // A successful response with no body still reaches the view, passing null as
                    // the data.
                    view?.apiSuccess(response.body()?.data)
                } else {
                    view?.apiError(response.errorBody())
                }
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<User>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })
    }

    override fun apiUploadImage(map: HashMap<String,RequestBody>) {
        view?.showLoader(true)
        RetrofitClient.getApi().apiUploadImage(map).enqueue(object : Callback<UploadImage> {
            override fun onResponse(call: Call<UploadImage>?, response: Response<UploadImage>) {
                    if (response.isSuccessful) {
                        view?.apiSuccessImage(response.body()?.data)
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

}
