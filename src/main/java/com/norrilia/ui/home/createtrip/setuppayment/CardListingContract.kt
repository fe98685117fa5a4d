/*
 * A presenter/view contract for the payment setup screen. The Presenter starts four requests:
 * fetch cards, add a package, book a trip and pay a pending payment. The View gets each result
 * through its matching apiSuccess callback, and any of these callbacks may receive null data.
 */
package com.norrilia.ui.home.createtrip.setuppayment

import com.norrilia.base.BaseView
import com.norrilia.model.backend.PayPendingPayment
import com.norrilia.model.cardlisting.CardListingData
import com.norrilia.model.followunfollow.FollowData
import com.norrilia.model.payment.BookATrip
import com.norrilia.model.tripdetail.Leader
import com.norrilia.model.uploadpackage.UploadPackageMain

interface CardListingContract {
    interface View : BaseView {

        fun apiSuccess(data: List<CardListingData>?)
        fun apiSuccessPackage(data: Leader?)
        fun apiSuccessBook(data: FollowData?)
        fun apiSuccessPending(data: FollowData?)


    }

    interface Presenter {

        fun apiGetAllCards()
        fun apiAddPackage(dataBackend: UploadPackageMain)
        fun apiBookPackage(dataBackend: BookATrip)
        fun apiPayPending(dataBackend: PayPendingPayment)

    }

}
