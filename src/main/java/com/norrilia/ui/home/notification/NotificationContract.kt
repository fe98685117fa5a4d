/*
 * Declares the callbacks a notification screen receives and the requests its presenter takes:
 * fetching a page of notifications and deleting one by id.
 */
package com.norrilia.ui.home.notification

import com.norrilia.base.BaseView
import com.norrilia.model.notifications.NotificationList

interface NotificationContract {

    interface View : BaseView {
        fun apiSuccess(data: NotificationList?)
        fun apiNotificationDeleteSuccessSuccess()
    }

    interface Presenter {

        fun apiGetNotifications(pageNo: String?)

        fun apiDeleteNotifications(id: String?)

    }

}
