/*
 * Links a comment presenter with its view: the presenter fetches one page of a trip's comments or
 * posts a new one, and the view receives the page or the single posted item.
 */
package com.norrilia.ui.home.hometrip.explore

import com.norrilia.base.BaseView

import java.util.HashMap

interface CommentDialogContract {
    interface Presenter {
        fun apiGetComments(map: HashMap<String, String>)
        fun apiPostComment(tripId: String, post: String)
    }
    interface View : BaseView {
        fun apiSuccessPostComment(data: com.norrilia.model.commentlisting.DataItem)
        fun apiSuccess(data: List<com.norrilia.model.commentlisting.DataItem>?)
    }
}
