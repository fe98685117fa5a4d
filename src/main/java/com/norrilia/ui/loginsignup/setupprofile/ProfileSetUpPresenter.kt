/*
 * Sends profile data to the server and reports the outcome to the attached view. apiProfileSetUp
 * posts the text fields and apiUploadImage posts the request-body parts. Both show the loader
 * before enqueueing, and each callback path hides it again. A 2xx reply passes the body's data to
 * the view, which may be null. A non-2xx reply passes the raw error body, and a network failure
 * calls apiFaliure. Every view call is skipped when no view is attached, so a reply arriving after
 * detach is dropped.
 */
package com.norrilia.ui.loginsignup.setupprofile

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.User
import com.norrilia.model.uploadimage.UploadImage
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileSetUpPresenter : BasePresenterImpl<ProfileSetUpContract.View>(), ProfileSetUpContract.Presenter {

    override fun apiProfileSetUp(map: HashMap<String, String>) {
        view?.showLoader(true)
        // A signed-up user (mobile or Facebook) sets up the profile with its token; a new e-mail
        // user signs up with the map as given.
        val token = PrefsManager.get().getString(AppConstants.APP_TOKEN, "")
        (if (token.isEmpty()) RetrofitClient.getApi().apiSignUp(map) else RetrofitClient.getApi().apiSetUpProfile(token, map))
            .enqueue(object : Callback<User> {
                override fun onResponse(call: Call<User>?, response: Response<User>) {
                    // isSuccessful covers only 2xx codes; any other code is treated as an error
                    // even if a body is present.
                    if (response.isSuccessful) {
                        view?.apiSuccess(response.body()?.data)
                    } else {
                        view?.apiError(response.errorBody())
                    }
                    view?.showLoader(false)
                }

                // Reached when no HTTP response was received at all, so there is no error body to
                // show.
                override fun onFailure(call: Call<User>?, t: Throwable?) {
                    view?.showLoader(false)
                    view?.apiFaliure()
                }
            })

    }

    /**
     * Keys name the parts of the upload and values carry their content; the map is passed through
     * unchanged.
     */
    override fun apiUploadImage(map: HashMap<String, RequestBody>) {
        view?.showLoader(true)
        RetrofitClient.getApi().apiUploadImage(map)
            .enqueue(object : Callback<UploadImage> {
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
