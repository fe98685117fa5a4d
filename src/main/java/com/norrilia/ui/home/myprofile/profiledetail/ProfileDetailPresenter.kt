/*
 * Runs the two Retrofit requests for the profile detail screen and reports each result to the
 * attached view. Both calls are asynchronous. On success, the view gets the body's data. A
 * non-successful response passes its error body to apiError, and a transport failure calls
 * apiFaliure. The loader is hidden in every case. Every callback goes through view?., so nothing
 * is called when the view is null.
 */
package com.norrilia.ui.home.myprofile.profiledetail

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.User
import com.norrilia.model.instaimages.InstaImages
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileDetailPresenter : BasePresenterImpl<ProfileDetailContract.View>(), ProfileDetailContract.Presenter {

    override fun apiUpdateToken(map: HashMap<String, String>) {
        view?.showLoader(true)
        // The stored app token goes as the first argument, and the map carrying userId and
        // instaToken goes as the second.
        RetrofitClient.getApi().apiUpdateToken(PrefsManager.get().getString(AppConstants.APP_TOKEN,""),map)
                .enqueue(object : Callback<User> {
                    override fun onResponse(call: Call<User>?, response: Response<User>) {
                        if (response.isSuccessful){
                            view?.apiSuccess(response.body()?.data)
                        }else{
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

    override fun apiGetInst(userId: String, pageNo: String) {
        // The page number is sent as a string, and the body's data may be null, which the fragment
        // treats as an empty page.
        RetrofitClient.getApi().apiGetInstaImages(userId,pageNo)
                .enqueue(object : Callback<InstaImages?> {
                    override fun onResponse(call: Call<InstaImages?>?, response: Response<InstaImages?>) {
                        if (response.isSuccessful) {
                            view?.apiSuccessInsta(response.body()?.data)
                        } else {
                            view?.apiError(response.errorBody())
                        }
                        view?.showLoader(false)
                    }

                    override fun onFailure(call: Call<InstaImages?>?, t: Throwable?) {
                        view?.showLoader(false)
                        view?.apiFaliure()
                    }
                })
    }
}
