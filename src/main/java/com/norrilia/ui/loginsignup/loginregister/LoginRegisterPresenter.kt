/*
 * Submits the login map asynchronously to the sign-up endpoint and reports the outcome to the
 * attached view. The loader is shown before the call and hidden on every outcome; a non-2xx reply
 * goes to apiError with its error body, and a transport failure goes to apiFaliure.
 */
package com.norrilia.ui.loginsignup.loginregister

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.User
import com.norrilia.network.RetrofitClient

import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginRegisterPresenter : BasePresenterImpl<LoginRegisterContract.View>(), LoginRegisterContract.Presenter {

    override fun loginApi(map: HashMap<String, String>) {
        view?.showLoader(true)
        RetrofitClient.getApi().apiSignUp(map).enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>?, response: Response<User>) {
                if (response.isSuccessful) {
                    // A successful reply with an empty body passes null, and apiSuccess runs
                    // before the loader is hidden.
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
}
