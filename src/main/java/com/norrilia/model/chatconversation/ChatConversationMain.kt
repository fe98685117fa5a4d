/*
 * Wraps a list of ChatConversationDatum messages with a message and statusCode; each field can
 * change and may be null.
 */
package com.norrilia.model.chatconversation

class ChatConversationMain {
    var data: List<ChatConversationDatum>? = null

    var message: String? = null

    var statusCode: Int? = null

}
