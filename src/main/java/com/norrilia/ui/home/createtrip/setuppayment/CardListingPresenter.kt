/*
 * Loads saved cards, re-adds a package, books a trip and pays a pending payment, each through one
 * asynchronous authenticated call. Every method shows the loader, reads the app token from
 * preferences and enqueues the request. The callback then sends the body's data to its own view
 * success method, the error body to apiError, or a transport failure to apiFaliure. Every view
 * call uses the nullable view, so a result arriving after detach is dropped.
 */
package com.norrilia.ui.home.createtrip.setuppayment

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.backend.PayPendingPayment
import com.norrilia.model.cardlisting.CardListing
import com.norrilia.model.delete.DeleteData
import com.norrilia.model.followunfollow.Follow
import com.norrilia.model.payment.BookATrip
import com.norrilia.model.uploadpackage.UploadPackageMain
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CardListingPresenter:BasePresenterImpl<CardListingContract.View>(),CardListingContract.Presenter{
    override fun apiGetAllCards() {
        view?.showLoader(true)
        // The token falls back to an empty string when none is stored and is passed through
        // unchanged.
        RetrofitClient.getApi().apiGetSavedCards(PrefsManager.get().getString(AppConstants.APP_TOKEN,"")).enqueue(object :
        Callback<CardListing>{
            override fun onResponse(call: Call<CardListing>?, response: Response<CardListing>) {
                // isSuccessful covers 2xx codes only, but the body can still be null, so the
                // nullable data reaches the view as is.
                if(response.isSuccessful){
                    view?.apiSuccess(response.body()?.data)
                }else{
                    view?.apiError(response.errorBody())
                }
                // The loader is hidden after both branches, so success and HTTP error each clear
                // it.
                view?.showLoader(false)
            }

            // This covers network or conversion failures; the Throwable is not passed on, so the
            // view cannot tell causes apart.
            override fun onFailure(call: Call<CardListing>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })
    }

    override fun apiAddPackage(dataBackend: UploadPackageMain) {
        view?.showLoader(true)
        // The reply is parsed as DeleteData, and only its data field reaches apiSuccessPackage.
        RetrofitClient.getApi().apiAddPackageAgain(PrefsManager.get().getString(AppConstants.APP_TOKEN,""),dataBackend).enqueue(object :
        Callback<DeleteData>{
            override fun onResponse(call: Call<DeleteData>?, response: Response<DeleteData>) {
                if(response.isSuccessful){
                    view?.apiSuccessPackage(response.body()?.data)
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

    override fun apiBookPackage(dataBackend: BookATrip) {
        view?.showLoader(true)
        // Booking and pending payment both parse into Follow but report through separate view
        // callbacks.
        RetrofitClient.getApi().apibookATrip(PrefsManager.get().getString(AppConstants.APP_TOKEN,""),dataBackend).enqueue(object :
        Callback<Follow>{
            override fun onResponse(call: Call<Follow>?, response: Response<Follow>) {
                if(response.isSuccessful){
                    view?.apiSuccessBook(response.body()?.data)
                }else{
                    view?.apiError(response.errorBody())
                }
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<Follow>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })
    }

    override fun apiPayPending(dataBackend: PayPendingPayment) {
        view?.showLoader(true)
        RetrofitClient.getApi().apiPayPendingPayment(PrefsManager.get().getString(AppConstants.APP_TOKEN,""),dataBackend).enqueue(object :
        Callback<Follow>{
            override fun onResponse(call: Call<Follow>?, response: Response<Follow>) {
                if(response.isSuccessful){
                    view?.apiSuccessPending(response.body()?.data)
                }else{
                    view?.apiError(response.errorBody())
                }
                view?.showLoader(false)
            }

            override fun onFailure(call: Call<Follow>?, t: Throwable?) {
                view?.showLoader(false)
                view?.apiFaliure()
            }
        })
    }

}
