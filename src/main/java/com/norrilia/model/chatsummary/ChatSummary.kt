/*
 * Status code and message around a nullable list of chat entries.
 */
package com.norrilia.model.chatsummary

class ChatSummary {
    var statusCode: Int? = null
    var message: String? = null
    var data: List<ChatDatum>? = null
}
