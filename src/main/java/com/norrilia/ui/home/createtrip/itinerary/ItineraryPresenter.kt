/*
 * Sends a trip's itinerary to the backend with the token saved in PrefsManager, reporting back
 * through the attached view. The loader is shown before the call is enqueued and hidden on each
 * outcome. Because view is nullable, callbacks that arrive after detachment are dropped.
 */
package com.norrilia.ui.home.createtrip.itinerary

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.createtrip.CreateTripBackend
import com.norrilia.model.delete.DeleteData
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ItineraryPresenter:BasePresenterImpl<ItineraryContract.View>(), ItineraryContract.Presenter {

    override fun apiAddItinerary(newModel: CreateTripBackend) {
        view?.showLoader(true)
        val apiService= RetrofitClient.api
        val call=apiService.apiAddItinerary(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""),newModel)
        call.enqueue(object :Callback<DeleteData>{
            override fun onResponse(call: Call<DeleteData>?, response: Response<DeleteData>) {
                // isSuccessful covers HTTP 2xx codes; other codes pass the raw error body to the
                // view.
                if(response.isSuccessful){
                    view?.apiSuccess(response.body())

                }else{
                    view?.apiError(response.errorBody())
                }
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<DeleteData>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }

        })
    }


}
