/*
 * Runs the user search for a trip over Retrofit and reports the outcome to whichever view is
 * attached at that moment. The request carries the stored token, empty if none, with the query and
 * trip id.
 */
package com.norrilia.ui.tripdetail.invitePeople.searchuser

import com.norrilia.base.BasePresenterImpl
import com.norrilia.model.searchuser.SearchUser
import com.norrilia.network.RetrofitClient
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchUserPresenter : BasePresenterImpl<SearchUserContract.View>(),
    SearchUserContract.Presenter {

    override fun apiSearchUser(search: String, tripId: String) {
        RetrofitClient.api
            .apiSearchUser(
                PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), search,
                tripId
            )
            .enqueue(object : Callback<SearchUser> {
                override fun onFailure(call: Call<SearchUser>?, t: Throwable?) {
                    view?.showLoader(false)
                    view?.apiFaliure()
                }

                override fun onResponse(call: Call<SearchUser>?, response: Response<SearchUser>) {
                    // A successful response hands the body's data, which may be null, to
                    // apiSuccess; any other response passes its error body to apiError.
                    if (response.isSuccessful)
                        view?.apiSuccess(response.body()?.data)
                    else
                        view?.apiError(response.errorBody())
                    // The loader is hidden after both response outcomes, as it is in the failure
                    // path above.
                    view?.showLoader(false)

                }
            })
    }

}
