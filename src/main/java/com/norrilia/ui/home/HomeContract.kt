/*
 * Pairs the home view, which takes FollowData, with a presenter that updates friends for a user
 * id.
 */
package com.norrilia.ui.home

import com.norrilia.base.BaseView
import com.norrilia.model.followunfollow.FollowData

interface HomeContract {

    interface View : BaseView {
        fun apiSuccess(data: FollowData?)
    }

    interface Presenter {
        fun apiUpdateFriends(userId: String?)
    }
}
