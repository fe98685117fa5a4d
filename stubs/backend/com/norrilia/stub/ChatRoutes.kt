/*
 * The trip backend stand-in's chat: the chat list and a conversation's messages, read from the
 * messages that the chat server stand-in (ChatServer) stores.
 */
package com.norrilia.stub

import com.google.gson.JsonObject

fun Backend.chatRoutes() {
    // One row a conversation, newest first: its last message, with the other user as senderId.
    route("GET", "user/chatSummary") { r ->
        val me = r.user().str("_id")
        val mine = table("messages").values.filter { it.str("senderId") == me || it.str("receiverId") == me }
        mine.reversed().distinctBy { it.str("conversationId") }.map { last ->
            last.deepCopy().apply {
                add("senderId", chatPerson(if (last.str("senderId") == me) last.str("receiverId") else last.str("senderId")))
                remove("receiverId")
                addProperty("unReadCount", mine.count { it.str("conversationId") == last.str("conversationId") && it.str("receiverId") == me && !it.get("isRead").asBoolean })
            }
        }
    }

    // A page of the conversation with userId, oldest first: the last `limit` messages before messageId.
    // The reader has now seen the other user's messages, and the other user is told so (isSeen).
    route("GET", "user/getIndividualChat") { r ->
        val me = r.user().str("_id")
        val other = r.required("userId")
        val messages = table("messages").values.filter { it.between(me, other) }
        val end = r.param("messageId")?.let { id -> messages.indexOfFirst { it.str("_id") == id }.takeIf { it >= 0 } ?: throw ApiError(400, "This message does not exist") }
                ?: messages.size
        val unseen = messages.filter { it.str("receiverId") == me && !it.get("isRead").asBoolean }
        unseen.forEach { it.addProperty("isRead", true); it.addProperty("readAt", now()) }
        if (unseen.isNotEmpty()) chat.send(other, "isSeen", mapOf("senderId" to me, "receiverId" to other))
        messages.subList(maxOf(0, end - (r.param("limit")?.toIntOrNull() ?: 30)), end).map { message ->
            message.deepCopy().apply {
                add("senderId", chatPerson(message.str("senderId")))
                add("receiverId", chatPerson(message.str("receiverId")))
                addProperty("isOwnMessage", message.str("senderId") == me)
            }
        }
    }
}

/** A user as a chat shows it: id, name, picture, last seen and whether the user is online now. */
private fun Backend.chatPerson(id: String?): JsonObject = person(id).apply { addProperty("isOnline", chat.isOnline(id)) }
