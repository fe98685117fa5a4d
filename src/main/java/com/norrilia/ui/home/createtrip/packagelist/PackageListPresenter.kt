/*
 * Sends the assembled TripData to the add-package endpoint and relays the outcome to the attached
 * view. The loader is switched on before the request, and both callbacks switch it off again.
 */
package com.norrilia.ui.home.createtrip.packagelist

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.delete.DeleteData
import com.norrilia.model.tripdetail.TripData
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PackageListPresenter : BasePresenterImpl<PackageListContract.View>(),
    PackageListContract.Presenter {

    override fun apiAddPackage(
        dataBackend: TripData
    ) {
        view?.showLoader(true)
        // The stored app token is sent with the request, or an empty string when none is stored.
        RetrofitClient.getApi().apiAddPackage(
            PrefsManager.get()
                .getString(AppConstants.APP_TOKEN, ""),
            dataBackend
        ).enqueue(object :
            Callback<DeleteData> {
            override fun onResponse(
                call: Call<DeleteData>?,
                response: Response<DeleteData>
            ) {
                // Non-2xx responses also arrive in onResponse, so their errorBody goes to
                // apiError; onFailure handles only calls that produced no response.
                if (response.isSuccessful) {
                    view?.apiSuccessPackage(
                        response.body()?.data
                    )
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
