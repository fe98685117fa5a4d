/*
 * Sends two authenticated requests for the hotel payment step, adding a card and creating a trip,
 * and reports each result to the attached view. Each method shows the loader, reads the saved app
 * token and enqueues a Retrofit call. On a response, the view gets the body data if the request
 * succeeded or the error body if not, and then the loader is hidden. Because every update goes
 * through the nullable view, a detached view just skips them.
 */
package com.norrilia.ui.home.createtrip.pickhotels.hotelpayment

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.createtrip.CreateTripBackend
import com.norrilia.model.createtriresponse.Response as CreateTripResponse
import com.norrilia.model.payment.PojoCardList
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentHotelPresenter : BasePresenterImpl<PaymentHotelContract.View>(), PaymentHotelContract.Presenter
    {
    override fun apiAddCard(addCard: HashMap<String, String>) {
        view?.showLoader(true)
        // The token is read from preferences on every call; with no saved token an empty string is
        // sent.
        val call = RetrofitClient.api.apiAddCard(PrefsManager.get().getString(AppConstants.APP_TOKEN,""),addCard)
        call.enqueue(object : Callback<PojoCardList> {
            override fun onResponse(call: Call<PojoCardList>?, response: Response<PojoCardList>) {
                if (response.isSuccessful) {
                    view?.apiSuccessCard(response.body()?.data!!)
                } else
                    view?.apiError(response.errorBody())
                // Hiding the loader after both branches ends the loading state for HTTP success
                // and error alike.
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<PojoCardList>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })
    }

    override fun apiCreateTrip(dataBackend: CreateTripBackend) {
        view?.showLoader(true)
        val call = RetrofitClient.api.apiCreateTrip(PrefsManager.get().getString(AppConstants.APP_TOKEN,""),dataBackend)
        call.enqueue(object : Callback<CreateTripResponse> {
            override fun onResponse(call: Call<CreateTripResponse>?, response: Response<CreateTripResponse>) {
                if (response.isSuccessful) {
                    // The body data is passed as possibly null, so an empty success body reaches
                    // the view as null.
                    view?.apiSuccessCreate(response.body()?.data)
                } else
                    view?.apiError(response.errorBody())
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<CreateTripResponse>?, t: Throwable?) {
                // Retrofit routes HTTP error codes to onResponse, so this path covers only
                // transport failures such as no connection.
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })
    }

    }
