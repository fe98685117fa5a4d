/*
 * Holds one chat entry: message, sender, timestamps, and delivery, read and unread state.
 */
package com.norrilia.model.chatsummary

class ChatDatum {
    var conversationId: String? = null
    var senderId: SenderId? = null
    var _id: String? = null
    var message: String? = null
    var sentAt: String? = null
    var unReadCount: Int? = null
    var isDelivered: Boolean? = null
    var deliveredAt: String? = null
    var isRead: Boolean? = null
    var readAt: String? = null
    /**
     * The only non-nullable field; it starts false.
     */
    var isTyping: Boolean = false
}
