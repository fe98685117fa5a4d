/*
 * Models one chat message between a sender and a receiver, both typed SenderId, with its sent,
 * delivered and read times kept as strings.
 */
package com.norrilia.model.chatconversation

import com.norrilia.model.chatsummary.SenderId

/**
 * Every field can change and may be null, so isDelivered, isRead and isOwnMessage can be neither
 * true nor false.
 */
data class ChatConversationDatum(

    var _id: String? = null,

    var senderId: SenderId? = null,

    var receiverId: SenderId? = null,

    var message: String? = null,

    var sentAt: String? = null,

    var conversationId: String? = null,

    var deliveredAt: String? = null,

    var isDelivered: Boolean? = null,

    var isRead: Boolean? = null,

    var readAt: String? = null,
    var isOwnMessage:Boolean? = null

)
