/*
 * Runs the explore screen's two network requests through RetrofitClient and reports each outcome
 * to the attached view. Both requests are enqueued asynchronously, and the callbacks reach the
 * view only through the nullable view reference, so nothing is called on it while it is null. The
 * loading dialog is hidden on every outcome: success, HTTP error or transport failure.
 */
package com.norrilia.ui.home.hometrip.explore

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.category.ResponseCat
import com.norrilia.model.exploretrip.ExploreResponse
import com.norrilia.network.RetrofitClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExplorePresenter : BasePresenterImpl<ExploreContract.View>(), ExploreContract.Presenter {


    override fun apiGetExplore(refreshingFlag: Boolean, map: HashMap<String, String>) {
        // The caller's refreshing flag decides whether the loading dialog is shown at all. The
        // hide call in the callbacks runs in both cases.
        if (!refreshingFlag)
            view?.showLoader(true)
        RetrofitClient.api.apiGetExplore(map).enqueue(object : Callback<ExploreResponse> {
            override fun onResponse(
                call: Call<ExploreResponse>?,
                response: Response<ExploreResponse>
            ) {
                if (response.isSuccessful) {
                    // The body or its data may be null. The view turns that into empty lists.
                    view?.apiSuccess(response.body()?.data)
                } else {
                    // A non-2xx status goes to apiError with the raw error body. The loader is
                    // hidden afterwards in both branches.
                    view?.apiError(response.errorBody())
                }
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<ExploreResponse>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })
    }

    override fun apiGetCategories() {
        // Unlike the explore request, the category request always shows the loading dialog.
        view?.showLoader(true)
        RetrofitClient.api.apiGetCategory().enqueue(object : Callback<ResponseCat> {
            override fun onResponse(
                call: Call<ResponseCat>?,
                response: Response<ResponseCat>
            ) {
                if (response.isSuccessful) {
                    view?.apiSuccessCat(response.body()?.data)
                } else {
                    view?.apiError(response.errorBody())
                }
                view?.showLoader(false)

            }

            override fun onFailure(call: Call<ResponseCat>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }

        })
    }

}
