/*
 * The trip backend stand-in's notifications, and the pushes that it would hand to Firebase: Firebase's
 * push service is not rebuilt, so each push is kept in table("pushes") (the device token and the
 * push's data) and written to the log, from where a run or a test hands it to the app's service.
 */
package com.norrilia.stub

import com.google.gson.JsonObject

fun Backend.notificationRoutes() {
}

/** A push to the user's device, when the user has signed in on one. */
fun Backend.push(userId: String?, data: Map<String, String?>) {
    val token = users[userId]?.str("deviceToken")?.takeIf { it.isNotEmpty() } ?: return
    val push = JsonObject().apply {
        addProperty("_id", newId())
        addProperty("deviceToken", token)
        add("data", gson.toJsonTree(data.filterValues { it != null }))
    }
    table("pushes")[push.str("_id")!!] = push
    say("push to $token: ${push.get("data")}")
}
