package com.norrilia.ui.tripdetail.invitePeople

import com.norrilia.base.BaseView
import com.norrilia.model.followunfollow.FollowData

import java.util.HashMap

/**
 * This specifies the contract between the view and the presenter.
 */
interface InvitePeopleContract {
    /**
     * Views are responsible for displaying data and sending user actions on the data to the
     * presenter.
     */
    interface View : BaseView {
        /**
         * Receives the follow data from the invite call; it may be null.
         */
        fun apiSuccess(data: FollowData?)

    }
    /**
     * Presenter triggers action on the view to update it as a result of user actions or other
     * events.
     */
    interface Presenter {
        /**
         * Sends the invite request with the given string key-value fields.
         */
        fun apiInvitel(map: HashMap<String, String>)

    }
}
