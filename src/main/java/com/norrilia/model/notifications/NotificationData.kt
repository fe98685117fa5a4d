/*
 * Wraps a notification response: a message, a status code and a NotificationList payload, each
 * nullable and null until set.
 */
package com.norrilia.model.notifications

class NotificationData {

    var message: String? = null

    var statusCode: Int? = null

    var data: NotificationList? = null
}
