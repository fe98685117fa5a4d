/*
 * Requests top picks through the shared Retrofit API and reports the outcome to the attached view.
 * The loading dialog appears only for the first page. Each callback hides it and also passes the
 * result on to the view as data, an error body or a failure.
 */
package com.norrilia.ui.home.hometrip.topicks

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.toppicks.TopPicks
import com.norrilia.network.RetrofitClient

import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TopPicksPresenter : BasePresenterImpl<TopPicksContract.View>(), TopPicksContract.Presenter {
    override fun apiGetTopPicks(map: HashMap<String, String>) {
        // Later pages show no dialog, and neither does a map without pageNo.
        if(map["pageNo"].equals("1")) view?.showLoader(true)
        RetrofitClient.api.apiGetTopPicks(map).enqueue(object : Callback<TopPicks> {
            override fun onFailure(call: Call<TopPicks>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }

            override fun onResponse(
                call: Call<TopPicks>?,
                response: Response<TopPicks>
            ) {
                if (response.isSuccessful)
                    view?.apiSuccess(response.body()?.data)
                else view?.apiError(response.errorBody())
                view?.showLoader(false)
            }

        })
    }
}
