/*
 * Declares the two sides of the profile detail screen: the view receives the updated user or a
 * page of Instagram images, and the presenter exposes the token-update and image-fetch requests.
 */
package com.norrilia.ui.home.myprofile.profiledetail

import com.norrilia.base.BaseView
import com.norrilia.model.UserData
import com.norrilia.model.exploretrip.TripImagesItem

interface ProfileDetailContract {

    interface View: BaseView{

        fun apiSuccess(data: UserData?)
        fun apiSuccessInsta(data: MutableList<TripImagesItem>?)

    }

    interface Presenter{

        fun apiUpdateToken(map:HashMap<String,String>)

        fun apiGetInst(userId : String,pageNo : String)


    }
}
