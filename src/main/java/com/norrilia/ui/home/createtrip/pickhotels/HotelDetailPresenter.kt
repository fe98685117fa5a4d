/*
 * Loads one hotel's detail through Retrofit asynchronously, sending the stored app token and the
 * caller's query map. The loader is shown before the call and hidden once it ends. A 2xx response
 * hands the body's data to apiSuccess, which may be null. Any other status goes to apiError, and a
 * transport failure calls apiFaliure. Every view call is null-safe, so responses that arrive after
 * detachView are dropped.
 */
package com.norrilia.ui.home.createtrip.pickhotels

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.hoteldetail.HotelDetail
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HotelDetailPresenter : BasePresenterImpl<HotelDetailContract.View>(), HotelDetailContract.Presenter {
    override fun apiGetDetail(map: HashMap<String, String>) {
        getView()?.showLoader(true)
        RetrofitClient.getApi().apiGetHotelDetail(
                PrefsManager.get().getString(AppConstants.APP_TOKEN, ""),
                map
        )
                .enqueue(object : Callback<HotelDetail> {
                    override fun onResponse(call: Call<HotelDetail>?, response: Response<HotelDetail>) {
                        if (response.isSuccessful()) {
                            getView()?.apiSuccess(response.body()?.data)
                        } else {
                            getView()?.apiError(response.errorBody())
                        }
                        // The loader is hidden only after apiSuccess or apiError has returned.
                        getView()?.showLoader(false)
                    }

                    override fun onFailure(call: Call<HotelDetail>?, t: Throwable?) {
                        getView()?.showLoader(false)
                        getView()?.apiFaliure()
                    }
                })

    }
}
