/*
 * Stand-in for the chat server (socket.service.example), which can't be had here: a small working
 * Socket.IO server on 127.0.0.1 (netty-socketio, which speaks the protocol of socket.io-client 1.0).
 * It lets in a socket whose accessToken query the backend stand-in knows, keeps who is online,
 * relays the events that UserChatSocket emits and listens for (sendMessage, isTyping, isTypingStop,
 * isOnline, isSeen, getBadge) between the two users of a chat, and stores the messages in the
 * backend stand-in's table("messages"), where user/chatSummary and user/getIndividualChat read them;
 * the receiver of a message is notified of it (Backend.notify: a notification and a push).
 * The Backend starts it beside itself; the app finds it through the norrilia.socketUrl setting.
 */
package com.norrilia.stub

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.google.gson.JsonObject
import java.net.InetAddress
import java.net.ServerSocket

class ChatServer(private val backend: Backend) {
    /** The connected sockets of each user, by user id. */
    private val online = HashMap<String, MutableSet<SocketIOClient>>()
    private val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
    val url = "http://127.0.0.1:$port/"
    private val server = SocketIOServer(Configuration().apply {
        hostname = "127.0.0.1"
        port = this@ChatServer.port
        setAuthorizationListener { data -> synchronized(backend) { backend.tokens.containsKey(data.getSingleUrlParam("accessToken")) } }
    })

    init {
        server.addConnectListener { client ->
            synchronized(backend) {
                val userId = backend.tokens[client.handshakeData.getSingleUrlParam("accessToken")] ?: return@addConnectListener client.disconnect()
                client.set("userId", userId)
                val sockets = online.getOrPut(userId) { HashSet() }
                sockets += client
                if (sockets.size == 1) others(userId).forEach { it.sendEvent("isOnline", mapOf("isOnline" to true, "userId" to userId)) }
                client.sendEvent("getBadge", unread(userId))
            }
        }
        server.addDisconnectListener { client ->
            synchronized(backend) {
                val userId = client.get<String>("userId") ?: return@addDisconnectListener
                val sockets = online[userId] ?: return@addDisconnectListener
                sockets -= client
                if (sockets.isEmpty()) {
                    online -= userId
                    val lastSeen = backend.now()
                    backend.users[userId]?.addProperty("lastSeen", lastSeen)
                    others(userId).forEach { it.sendEvent("isOnline", mapOf("isOnline" to false, "userId" to userId, "lastSeen" to lastSeen)) }
                }
            }
        }
        server.addEventListener("sendMessage", Map::class.java) { client, data, _ ->
            synchronized(backend) {
                val senderId = client.get<String>("userId")
                val receiverId = data["receiverId"] as? String
                if (backend.users[receiverId] == null) return@addEventListener
                val message = JsonObject().apply {
                    addProperty("_id", backend.newId())
                    addProperty("conversationId", backend.table("messages").values.firstOrNull { it.between(senderId, receiverId) }
                            ?.str("conversationId") ?: backend.newId())
                    addProperty("senderId", senderId)
                    addProperty("receiverId", receiverId)
                    addProperty("message", data["message"] as? String)
                    addProperty("sentAt", backend.now())
                    addProperty("isDelivered", isOnline(receiverId))
                    if (isOnline(receiverId)) addProperty("deliveredAt", backend.now())
                    addProperty("isRead", false)
                }
                backend.table("messages")[message.str("_id")!!] = message
                send(receiverId, "sendMessage", mapOf("_id" to message.str("_id"), "senderId" to senderId, "receiverId" to receiverId,
                        "message" to message.str("message"), "sentAt" to message.str("sentAt")))
                send(receiverId, "getBadge", unread(receiverId))
                backend.notify(receiverId, 9, senderId, text = message.str("message"))
            }
        }
        for (event in listOf("isTyping", "isTypingStop")) {
            server.addEventListener(event, Map::class.java) { client, data, _ ->
                synchronized(backend) {
                    val receiverId = data["receiverId"] as? String
                    send(receiverId, event, mapOf("senderId" to client.get<String>("userId"), "receiverId" to receiverId))
                }
            }
        }
        server.start()
    }

    fun isOnline(userId: String?): Boolean = online.containsKey(userId)

    /** Sends an event to every socket of the user. */
    fun send(userId: String?, event: String, data: Any) {
        online[userId]?.forEach { it.sendEvent(event, data) }
    }

    fun stop() = server.stop()

    private fun others(userId: String) = online.filterKeys { it != userId }.values.flatten()

    private fun unread(userId: String?): Int = backend.table("messages").values.count { it.str("receiverId") == userId && it.get("isRead").asBoolean == false }
}

/** Whether the message is one between these two users, either way. */
fun JsonObject.between(userId: String?, otherId: String?): Boolean =
        (str("senderId") == userId && str("receiverId") == otherId) || (str("senderId") == otherId && str("receiverId") == userId)
