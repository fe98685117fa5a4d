/*
 * Requests one page of the trip list with the given query map and reports the outcome to the
 * attached view: the data on success, the error body on an error status, or apiFaliure on a
 * transport failure, hiding the loader each time.
 */
package com.norrilia.ui.home.hometrip

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.triplisting.TripListing
import com.norrilia.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.HashMap

class TripListingPresenter : BasePresenterImpl<TripListingContract.View>(), TripListingContract.Presenter {
    override fun apiTripList(map: HashMap<String, String?>) {
        // The blocking loader appears only for the first page, when pageNo is the string "1";
        // later pages rely on the list's loader row.
        if (map["pageNo"].equals("1"))
            view?.showLoader(true)
        RetrofitClient.getApi().apiGetTipList(map).enqueue(object : Callback<TripListing> {
            override fun onResponse(call: Call<TripListing>?, response: Response<TripListing>) {
                if (response.isSuccessful)
                    view?.apiSuccess(response.body()?.data)
                else
                    view?.apiError(response.errorBody())
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<TripListing>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }

        })
    }

}
