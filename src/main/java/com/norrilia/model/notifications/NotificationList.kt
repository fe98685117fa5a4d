/*
 * Pairs a list of notification entries with a separate count, both nullable.
 */
package com.norrilia.model.notifications

class NotificationList {

    var notifications: List<NotificationDataList>? = null

    var count: Int? = null
}
