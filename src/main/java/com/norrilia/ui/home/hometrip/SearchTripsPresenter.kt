/*
 * Asks the API for trending locations in the background and hands the outcome to the attached
 * view, if any.
 */
package com.norrilia.ui.home.hometrip

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.PopularLocations
import com.norrilia.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchTripsPresenter : BasePresenterImpl<SearchTripsContract.View>(), SearchTripsContract.Presenter {
    override fun apiTrendingLocations() {
        RetrofitClient.getApi().apiTrendingLocations().enqueue(object : Callback<PopularLocations> {
            override fun onResponse(call: Call<PopularLocations>?, response: Response<PopularLocations>) {
                // A successful status passes the body's data, which may be null; any other status
                // passes the raw error body instead.
                if (response.isSuccessful)
                    view?.apiSuccess(response.body()?.data)
                else
                    view?.apiError(response.errorBody())
                // The loader is hidden after either outcome; this presenter hides it but never
                // shows it.
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<PopularLocations>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()

            }

        })
    }
}
