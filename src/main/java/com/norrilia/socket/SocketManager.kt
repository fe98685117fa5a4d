/*
 * Holds one process-wide Socket.IO client, created lazily with the access token as a query
 * parameter and reconnection enabled. disconnect drops it so the next getInstance builds a fresh
 * one.
 */
package com.norrilia.socket

import io.socket.client.IO
import io.socket.client.Socket

import java.net.URISyntaxException

object SocketManager {
    private var socket: Socket? = null

    fun getInstance(accessToken: String?): Socket? {
        try {
            // A later call with a different token returns the existing socket unchanged.
            if (socket == null) {
                val options = IO.Options()
                options.query = "accessToken=" + accessToken
                options.reconnection = true
                options.forceNew = true
                socket = IO.socket(System.getProperty("norrilia.socketUrl", "https://socket.service.example/"), options)
            }
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }

        return socket
    }

    fun disconnect() {
        if (socket != null) {
            socket!!.disconnect()
            socket = null
        }
    }
}
