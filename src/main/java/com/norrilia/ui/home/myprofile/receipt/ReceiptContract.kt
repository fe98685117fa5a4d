/*
 * Declares the receipt screen's callback for loaded payment data and the presenter call that
 * requests it.
 */
package com.norrilia.ui.home.myprofile.receipt

import com.norrilia.base.BaseView
import com.norrilia.model.paymenthistory.PaymentDatum

interface ReceiptContract {
    interface View : BaseView {
        fun apiSuccess(data: PaymentDatum?)
    }

    interface Presenter {
        fun apiMyReceipts()
    }
}
