/*
 * Pairs a view receiving a page of invited-trip items with a presenter requesting pages by number.
 */
package com.norrilia.ui.home.myprofile.topinvites

import com.norrilia.base.BaseView
import com.norrilia.model.invitedlist.InvitedDatum

interface ToInvitesContract {

    interface View : BaseView {
        fun apiSuccess(data: List<InvitedDatum>?)

    }

    interface Presenter {
        fun apiInviteList(pageNo: String)
    }

}
