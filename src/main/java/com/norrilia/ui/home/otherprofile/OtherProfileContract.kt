/*
 * Declares the other-profile screen's presenter–view contract. The presenter starts the follow,
 * profile, image-page and token-update requests. The view gets each result through an apiSuccess
 * variant, and the two same-named overloads are chosen by parameter type.
 */
package com.norrilia.ui.home.otherprofile

import com.norrilia.base.BaseView
import com.norrilia.model.UserData
import com.norrilia.model.exploretrip.TripImagesItem
import com.norrilia.model.followunfollow.FollowData
import com.norrilia.model.otherprofile.Data

interface OtherProfileContract {

    interface View : BaseView {
        fun apiSuccess(data: Data?)
        fun apiSuccessFollow(data: FollowData?)
        fun apiSuccessInsta(data: List<TripImagesItem>?)
        fun apiSuccess(data: UserData?)

    }

    interface Presenter {
        /**
         * In the presenter, an action of 0 becomes false and any other value becomes true.
         */
        fun apiFollow(userId: String?, action: Int)
        fun apiOtherProfile(map: Map<String, String?>)
        fun apiGetInst(userId: String, pageNo: String)
        fun apiUpdateToken(map: HashMap<String, String>)
    }
}
