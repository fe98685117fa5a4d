/*
 * Runs the hotel search and the package save for a PickHotelsContract view. Each call sends the
 * stored token and reports a success body or error body back to the view. On a response the result
 * is reported first and the loader hidden after. On a failure the loader is hidden first and
 * apiFaliure follows.
 */
package com.norrilia.ui.home.createtrip.pickhotels

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.delete.DeleteData
import com.norrilia.model.hotellisting.HotelListing
import com.norrilia.model.uploadpackage.UploadPackageMain
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every callback goes through view?., so nothing is reported while no view is attached.
 */
class PickHotelsPresenter : BasePresenterImpl<PickHotelsContract.View>(), PickHotelsContract.Presenter {

    /**
     * Searches hotels with the query parameters in `map`. A `refresh` comes from pull-to-refresh,
     * which shows its own indicator, so the loader is shown only when it is false.
     */
    override fun apiGetHotels(map: HashMap<String, String>, refresh: Boolean) {
        if (!refresh) {
            view?.showLoader(true)
        }
        RetrofitClient.getApi().apiGetHotels(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), map)
                .enqueue(object : Callback<HotelListing> {
                    override fun onResponse(call: Call<HotelListing>?, response: Response<HotelListing>) {
                        if (response.isSuccessful) {
                            // A missing body gives apiSuccess(null), which both shown views treat
                            // as an empty list.
                            view?.apiSuccess(response.body()?.data)
                        } else {
                            view?.apiError(response.errorBody())
                        }
                        // Runs on refresh too, where the loader was never shown.
                        view?.showLoader(false)
                    }

                    override fun onFailure(call: Call<HotelListing>?, t: Throwable?) {
                        view?.showLoader(false)
                        view?.apiFaliure()
                    }
                })
    }

    /**
     * Saves the picked hotels with the chosen payment as the trip's package.
     */
    override fun apiAddPackage(dataBackend: UploadPackageMain) {
        // Unlike the search, this call always shows the loader.
        view?.showLoader(true)
        RetrofitClient.getApi().apiAddPackageAgain(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), dataBackend)
                .enqueue(object : Callback<DeleteData> {
                    override fun onResponse(call: Call<DeleteData>?, response: Response<DeleteData>) {
                        if (response.isSuccessful) {
                            // PickHotelsFragment and SearchHotelActivity implement
                            // apiSuccessPackage as empty, so for them a saved package has no
                            // visible effect.
                            view?.apiSuccessPackage(response.body()?.data)
                        } else {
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
