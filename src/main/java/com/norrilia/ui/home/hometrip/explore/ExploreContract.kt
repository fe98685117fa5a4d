/*
 * Declares the explore screen's presenter, which loads explore data from a refreshing flag and a
 * query map and also loads categories, along with the view that receives each result.
 */
package com.norrilia.ui.home.hometrip.explore

import com.norrilia.base.BaseView
import com.norrilia.model.exploretrip.Data

import java.util.HashMap

interface ExploreContract {
    interface Presenter {
        fun apiGetExplore(refreshingFlag: Boolean,map: HashMap<String, String>)
        fun apiGetCategories()
    }
    interface View : BaseView {
        fun apiSuccess(data: Data?)
        fun apiSuccessCat(data: List<com.norrilia.model.category.DataItem>?)
    }

}
