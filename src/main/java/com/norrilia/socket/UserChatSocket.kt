/*
 * Connects one chat screen to a Socket.IO socket, sending outgoing chat messages and typing
 * signals and turning incoming server events into SocketChatCallback calls on the UI thread. The
 * constructor takes the socket from SocketManager and connects it if needed. socketOn then
 * registers every listener and socketOff removes them. Each incoming listener reads JSON fields,
 * then hands the values to the callback through activity.runOnUiThread. Call socketOff before
 * clear, because clear nulls the socket, and socketOn, socketOff and the send methods dereference
 * it with !!.
 */
package com.norrilia.socket

import android.app.Activity
import android.util.Log
import com.norrilia.utils.AppConstants.MESSAGE
import com.norrilia.utils.AppConstants.RECEIVER_ID
import com.norrilia.utils.AppConstants.SENDER_ID
import com.norrilia.utils.AppConstants.SENT_AT
import io.socket.client.Ack
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONException
import org.json.JSONObject

class UserChatSocket(private var activity: Activity?, accessToken: String?, private var callback: SocketChatCallback?) {

  /**
   * Each method runs on the UI thread, because every listener below posts it through
   * runOnUiThread.
   */
  interface SocketChatCallback {
    fun onMessageReceived(senderId: String?, receiverId: String?, msg: String?, msgSentAt: String?)
    fun onMessageSentSuccessfully(timestamp: String)
    fun onBadgeReceived(count: Int)
    fun otherUserOnline(isOnline: Boolean, userId: String, lastSeen: String)
    fun stoppedTyping(senderId: String, receiverId: String)
    fun isUserTyping(senderId: String, receiverId: String)
    fun allMessagesSeen(senderId: String, receiverId: String)
  }

  companion object {
    private val TAG = UserChatSocket::class.java.simpleName

    /**
     * Some names share one wire string: sending and receiving a message both use "sendMessage",
     * and read confirmation and seen notices both use "isSeen".
     */
    private val EVENT_SEND_MESSAGE = "sendMessage"
    private val EVENT_MESSAGE_RECEIVED = "sendMessage"
    private val EVENT_READ_CONFIRMATION = "isSeen"
    private val EVENT_IS_TYPING = "isTyping"
    private val EVENT_STOPPED_TYPING = "isTypingStop"
    private val EVENT_GET_BADGE = "getBadge"
    private val EVENT_IS_ONLINE = "isOnline"
    private val EVENT_IS_MSG_SEEN = "isSeen"

    /**
     * Keys read from the presence payload handled by onOtherUserOnline.
     */
    private val IS_ONLINE = "isOnline"
    private val USER_ID = "userId"
    private val LAST_SEEN = "lastSeen"
  }

  /**
   * These five connection listeners only log and never reach the callback.
   */
  private val onConnectError = Emitter.Listener {
    Log.e(TAG, "Socket Connect error")
  }

  private val onConnectTimeout = Emitter.Listener {
    Log.e(TAG, "Socket Connect timeout")
  }

  private val onDisconnect = Emitter.Listener {
    Log.e(TAG, "Socket Disconnected")
  }

  private val onConnect = Emitter.Listener {
    Log.e(TAG, "Socket Connected")
  }

  private val onReconnect = Emitter.Listener {
    Log.e(TAG, "Socket Reconnect")
  }

  private var socket: Socket? = null

  /**
   * Connects only when the socket is not already connected, so a socket that is already connected
   * is left as it is.
   */
  init {
    socket = SocketManager.getInstance(accessToken)
    if (!socket!!.connected()) {
      socket!!.connect()
    }
  }

  /**
   * The payload must be an Int, for example 3 gives onBadgeReceived(3). The cast sits outside any
   * try, so this listener does not catch a payload of another type.
   */
  private val onBadgeReceived = Emitter.Listener { args ->
    val data = args[0] as Int
    activity!!.runOnUiThread {
      callback!!.onBadgeReceived(data)
    }
  }


  /**
   * Needs both senderId and receiverId. If either is missing, getString throws, the catch only
   * prints the trace, and allMessagesSeen is not called.
   */
  private val isSeen = Emitter.Listener { args ->
    val data = args[0] as JSONObject
    try {
      val senderId = data.getString(SENDER_ID)
      val receiverId = data.getString(RECEIVER_ID)
      Log.e(UserChatSocket::class.java.simpleName, "All messages seen")
      activity!!.runOnUiThread {
        callback!!.allMessagesSeen(senderId, receiverId)
      }
    } catch (ex: JSONException) {
      ex.printStackTrace()
    }

  }

  /**
   * For example {isOnline: true, userId: "u1"} gives otherUserOnline(true, "u1", ""). lastSeen is
   * read only for offline users.
   */
  private val onOtherUserOnline = Emitter.Listener { args ->
    Log.e(UserChatSocket::class.java.simpleName, "Other user Online")
    val data = args[0] as JSONObject
    try {
      // Extract data from args
      val isOnline = data.getBoolean(IS_ONLINE)
      val userId = data.getString(USER_ID)
      var lastSeen = ""
      // If an offline payload has no lastSeen, getString throws, the catch below swallows it, and
      // no callback is made.
      if (isOnline == false) {
        lastSeen = data.getString(LAST_SEEN)
      }
      activity!!.runOnUiThread {
        callback!!.otherUserOnline(isOnline, userId, lastSeen)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }

  }

  /**
   * Same parsing and failure rule as isSeen, but for the typing-start notice.
   */
  private val onTypingStarted = Emitter.Listener { args ->
    val data = args[0] as JSONObject
    try {
      val senderId = data.getString(SENDER_ID)
      val receiverId = data.getString(RECEIVER_ID)
      Log.e(UserChatSocket::class.java.simpleName, "Other user typing..")
      activity!!.runOnUiThread {
        callback!!.isUserTyping(senderId, receiverId)
      }
    } catch (ex: JSONException) {
      ex.printStackTrace()
    }

  }

  /**
   * Catches any Exception, not just JSONException, before stoppedTyping would be called.
   */
  private val onTypingStopped = Emitter.Listener { args ->
    val data = args[0] as JSONObject
    try {
      val senderId = data.getString(SENDER_ID)
      val receiverId = data.getString(RECEIVER_ID)
      Log.e(UserChatSocket::class.java.simpleName, "Other user stopped typing..")
      activity!!.runOnUiThread {
        callback!!.stoppedTyping(senderId, receiverId)
      }
    } catch (ex: Exception) {
      ex.printStackTrace()
    }

  }

  /**
   * Registered under the same event name that sendMessage emits. All four fields are required, and
   * one missing field drops the whole message.
   */
  private val onMessageReceived = Emitter.Listener { args ->
    val data = args[0] as JSONObject
    Log.i(TAG, "Socket Message Received: $data")
    try {
      val senderId = data.getString(SENDER_ID)
      val receiverId = data.getString(RECEIVER_ID)
      val msg = data.getString(MESSAGE)
      val msgSentAt = data.getString(SENT_AT)
      Log.e(UserChatSocket::class.java.simpleName, "Message Received: $msg")
      activity!!.runOnUiThread {
        callback!!.onMessageReceived(senderId, receiverId, msg, msgSentAt)
      }
    } catch (ex: JSONException) {
      ex.printStackTrace()
    }
  }

  /**
   * Only logs, and socketOn never registers it.
   */
  private val onMessageStatusReceived = Emitter.Listener { args ->
    val data = args[0] as JSONObject
    Log.i(TAG, "Socket message status received: $data")
  }

  /**
   * Calling this twice adds each listener twice, because on() adds and does not replace.
   */
  fun socketOn() {
    socket!!.on(Socket.EVENT_CONNECT, onConnect)
    socket!!.on(Socket.EVENT_DISCONNECT, onDisconnect)
    socket!!.on(Socket.EVENT_CONNECT_ERROR, onConnectError)
    socket!!.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectTimeout)
    socket!!.on(Socket.EVENT_RECONNECT, onReconnect)
    socket!!.on(EVENT_SEND_MESSAGE, onMessageReceived)
    socket!!.on(EVENT_IS_TYPING, onTypingStarted)
    socket!!.on(EVENT_STOPPED_TYPING, onTypingStopped)
    socket!!.on(EVENT_GET_BADGE, onBadgeReceived)
    socket!!.on(EVENT_IS_ONLINE, onOtherUserOnline)
    socket!!.on(EVENT_IS_MSG_SEEN, isSeen)
    Log.e(TAG, "Socket on")
  }

  /**
   * Removes the same listener instances that socketOn added, so both methods must use the same
   * field references.
   */
  fun socketOff() {
    socket!!.off(Socket.EVENT_CONNECT, onConnect)
    socket!!.off(Socket.EVENT_DISCONNECT, onDisconnect)
    socket!!.off(Socket.EVENT_CONNECT_ERROR, onConnectError)
    socket!!.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectTimeout)
    socket!!.off(Socket.EVENT_RECONNECT, onReconnect)
    // EVENT_MESSAGE_RECEIVED has the same string as EVENT_SEND_MESSAGE, so this removes the
    // listener that socketOn registered.
    socket!!.off(EVENT_MESSAGE_RECEIVED, onMessageReceived)
    socket!!.off(EVENT_IS_TYPING, onTypingStarted)
    socket!!.off(EVENT_STOPPED_TYPING, onTypingStopped)
    socket!!.off(EVENT_GET_BADGE, onBadgeReceived)
    socket!!.off(EVENT_IS_ONLINE, onOtherUserOnline)
    socket!!.off(EVENT_IS_MSG_SEEN, isSeen)
    Log.e(TAG, "Socket off")
  }

  /*************
   * [Event] [Emit]
   * Method for sending a chat message
   */
  fun sendMessage(senderId: String?, receiverId: String?, msg: String?, msgSentAt: String?) {

    // Starts connecting if needed before the emit below, so a dropped connection is reopened on
    // the next send.
    if (!socket!!.connected()) {
      socket!!.connect()
    }
    try {
      val jsonObject = JSONObject().apply {
        put(SENDER_ID, senderId)
        put(RECEIVER_ID, receiverId)
        put(MESSAGE, msg)
        put(SENT_AT, msgSentAt)
      }
      Log.e(UserChatSocket::class.java.simpleName, "Message Sent: $msg")
      // Sends with an Ack whose body is empty. onMessageSentSuccessfully is never called from this
      // class.
      socket?.emit(EVENT_SEND_MESSAGE, jsonObject, object: Ack {
        override fun call(vararg args: Any?) {

        }
      })
    } catch (ex: JSONException) {
      ex.printStackTrace()
    }
  }

  /**
   * Emits sender and receiver ids without an ack, after connecting if needed, just as sendMessage
   * does.
   */
  fun typingStarted(senderId: String?, receiverId: String?) {
    if (!socket!!.connected()) {
      socket!!.connect()
    }
    try {
      val jsonObject = JSONObject()
      jsonObject.put(SENDER_ID, senderId)
      jsonObject.put(RECEIVER_ID, receiverId)
      socket?.emit(EVENT_IS_TYPING, jsonObject)
      Log.e(UserChatSocket::class.java.simpleName, "typing started.. ")
    } catch (ex: JSONException) {
      ex.printStackTrace()
    }
  }

  fun typingStopped(senderId: String?, receiverId: String?) {
    if (!socket!!.connected()) {
      socket!!.connect()
    }
    try {
      val jsonObject = JSONObject()
      jsonObject.put(SENDER_ID, senderId)
      jsonObject.put(RECEIVER_ID, receiverId)
      socket?.emit(EVENT_STOPPED_TYPING, jsonObject)
      Log.e(UserChatSocket::class.java.simpleName, "typing stopped.. ")
    } catch (ex: JSONException) {
      ex.printStackTrace()
    }
  }

  /**
   * Emits an empty JSON object on "isSeen". The messageId parameter is not put into the payload.
   */
  private fun readMessageConfirmation(messageId: String) {
    try {
      val jsonObject = JSONObject()
      socket!!.emit(EVENT_READ_CONFIRMATION, jsonObject)
    } catch (ex: JSONException) {
      ex.printStackTrace()
    }
  }

  /**
   * sets activity, callback & socket to null
   */
  fun clear() {
    // After this the listeners can no longer reach an activity or callback, and any method using
    // socket!! throws until a new instance is made.
    activity = null
    callback = null
    socket = null
  }
}
