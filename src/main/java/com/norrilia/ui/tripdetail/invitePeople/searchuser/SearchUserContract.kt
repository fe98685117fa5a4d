/*
 * Pairs the user search screen with its presenter, which takes a query and trip id and answers
 * through apiSuccess.
 */
package com.norrilia.ui.tripdetail.invitePeople.searchuser

import com.norrilia.base.BaseView
import com.norrilia.model.searchuser.SearchUserData

interface SearchUserContract {

    interface View : BaseView {
        fun apiSuccess(data: List<SearchUserData>?)
    }

    interface Presenter {
        fun apiSearchUser(search: String, tripId: String)
    }

}
