/*
 * The payments screen's contract: the presenter fetches payments and hands the result to a
 * BaseView-based view through apiSuccess.
 */
package com.norrilia.ui.home.myprofile.payments

import com.norrilia.base.BaseView
import com.norrilia.model.paymenthistory.PaymentDatum

interface PaymentsContract {

    interface Presenter {

        /**
         * api for get my payments
         */
        fun apiMyPayments()

    }

    interface View : BaseView {
        /**
         * payments success
         */
        fun apiSuccess(data: PaymentDatum?)

    }
}
