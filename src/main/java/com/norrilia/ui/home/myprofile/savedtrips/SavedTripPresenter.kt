/*
 * Fetches a page of saved trips, and sends a save request carrying the literal "false" for one
 * trip, through the shared Retrofit API. Both requests carry the token stored under
 * AppConstants.APP_TOKEN, or an empty string if none is stored. Results reach the attached view
 * through enqueue callbacks. Every call on view is null-safe, so a response that arrives while no
 * view is attached triggers nothing.
 */
package com.norrilia.ui.home.myprofile.savedtrips

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.LikePojo
import com.norrilia.model.triplisting.TripListing
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SavedTripPresenter : BasePresenterImpl<SavedTripsContract.View>(),SavedTripsContract.Presenter{
    override fun apiGetSavedTrips(pageNo: String) {
        RetrofitClient.getApi().apiGetSavedTrips(PrefsManager.get().getString(AppConstants.APP_TOKEN,""),pageNo).enqueue(object : Callback<TripListing>{
            override fun onFailure(call: Call<TripListing>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }

            override fun onResponse(call: Call<TripListing>?, response: Response<TripListing>) {
                // The loader is hidden after either branch and in onFailure, so every finished
                // fetch clears it.
                if (response.isSuccessful){
                    view?.apiSuccess(response.body()?.data)
                }else{
                    view?.apiError(response.errorBody())
                }
                view?.showLoader(false)
            }

        })
    }

    override fun apiSaveTrip(_id: String) {
        RetrofitClient.getApi().apiSavedTrip(PrefsManager.get().getString(AppConstants.APP_TOKEN,""),_id,"false").enqueue(object :
            Callback<LikePojo> {
            override fun onFailure(call: Call<LikePojo>, t: Throwable) {
            }

            override fun onResponse(
                call: Call<LikePojo>,
                response: Response<LikePojo>
            ) {
                // Only a successful response calls the view; an unsuccessful response or a failure
                // calls no view method here.
                if (response.isSuccessful){
                    view?.apiRemoveSuccess()
                }
            }
        })
    }
}
