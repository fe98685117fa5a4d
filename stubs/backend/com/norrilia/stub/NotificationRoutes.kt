/*
 * The trip backend stand-in's notifications, and the pushes that it would hand to Firebase: Firebase's
 * push service is not rebuilt, so each push is kept in table("pushes") (the device token and the
 * push's data) and written to the log, from where a run or a test hands it to the app's service.
 *
 * table("notifications"), one record per event that a user is told of (notify below), with the flag
 * that the app's NotificationAdapter routes on:
 *   _id, userId (who is told), flag, senderId (user id), tripId, bookingId, description, registrationDate.
 *   Flags: 1 reviewed you, 2 follows you, 4 liked your trip, 5 commented on your trip, 6 invited you
 *   to a trip, 7 a booking cancelled (by the joinee, or by the creator with a reason), 8 booked your
 *   trip, 9 a chat message, 11 a payment is due on your booking, 13 the creator cancelled the trip.
 *   A payment due shows what is still due on the booking when it is read.
 */
package com.norrilia.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject

private const val PAGE = 20

fun Backend.notificationRoutes() {
    // The signed-in user's notifications, newest first, 20 a page.
    route("GET", "user/getNotifications") { r ->
        val id = r.user().str("_id")
        val mine = table("notifications").values.filter { it.str("userId") == id }.reversed()
        val page = r.param("pageNo")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        mapOf("notifications" to mine.drop((page - 1) * PAGE).take(PAGE).map { notificationView(it) }, "count" to mine.size)
    }

    route("PUT", "/user/clearNotification") { r ->
        val id = r.user().str("_id")
        val notification = table("notifications")[r.required("notificationId")]?.takeIf { it.str("userId") == id }
                ?: throw ApiError(400, "This notification does not exist")
        table("notifications").remove(notification.str("_id"))
        null
    }
}

/**
 * Records a notification of the event for the user and pushes it to the user's device; text is the
 * chat message, comment or cancel reason. Nobody is told of what they did themselves.
 */
fun Backend.notify(userId: String?, flag: Int, senderId: String?, tripId: String? = null, bookingId: String? = null, text: String? = null) {
    if (users[userId] == null || userId == senderId) return
    val who = users[senderId]?.str("fullName")
    val title = table("trips")[tripId]?.str("title")
    val description = when (flag) {
        1 -> "$who reviewed you"
        2 -> "$who started following you"
        4 -> "$who liked your trip $title"
        5 -> "$who commented on your trip $title: $text"
        6 -> "$who invited you to the trip $title"
        7 -> if (text == null) "$who cancelled their booking on $title" else "$who cancelled your booking on $title: $text"
        8 -> "$who booked your trip $title"
        9 -> "$who: $text"
        11 -> "A payment of $${dues(table("bookings")[bookingId]!!)["leftAmount1"]} is due for your trip $title"
        13 -> "$who cancelled the trip $title"
        else -> text
    }
    val notification = JsonObject().apply {
        addProperty("_id", newId())
        addProperty("userId", userId)
        addProperty("flag", flag)
        addProperty("senderId", senderId)
        addProperty("tripId", tripId)
        addProperty("bookingId", bookingId)
        addProperty("description", description)
        addProperty("registrationDate", now())
    }
    table("notifications")[notification.str("_id")!!] = notification
    val view = notificationView(notification)
    val sender = view.getAsJsonObject("senderId")
    push(userId, mapOf("flag" to flag.toString(), "message" to description, "tripId" to tripId, "bookingId" to bookingId,
            "senderId" to senderId, "fullName" to sender?.str("fullName"), "image" to sender?.getAsJsonObject("profilePicURL")?.str("thumbnail"),
            "isOnline" to sender?.str("isOnline"), "lastSeen" to sender?.str("lastSeen")) +
            listOf("type", "leftAmount", "leftAmount1", "leftInstallments").associateWith { view.str(it) })
}

/** What is still due on a booking. */
fun amountDue(booking: JsonObject): Double = (booking.get("totalAmount")?.asDouble ?: 0.0) - booking.get("amountPaid").asDouble

/**
 * A booking's payment due as the app reads it: the whole amount left, the instalments left (of
 * installmentsNo, the deposit being the first), and the current one: with two left, 40% of what is
 * left (the last one is the other 60%), else all of it.
 */
private fun dues(booking: JsonObject): Map<String, Any> {
    val left = Math.round(amountDue(booking) * 100) / 100.0
    val instalments = maxOf(1, (booking.get("installmentsNo")?.asInt ?: 0) - booking.ids("payments").size())
    return mapOf("type" to "BookTrip", "leftAmount" to left.toString(), "leftInstallments" to instalments,
            "leftAmount1" to (if (instalments == 2) Math.round(left * 40) / 100.0 else left).toString())
}

/** A notification as model.notifications.NotificationDataList, with its sender, trip and what is due. */
private fun Backend.notificationView(notification: JsonObject): JsonObject = JsonObject().apply {
    for (field in listOf("_id", "flag", "description", "bookingId", "registrationDate")) notification.get(field)?.let { add(field, it) }
    notification.str("senderId")?.let { id -> add("senderId", person(id).apply { addProperty("isOnline", chat.isOnline(id)) }) }
    notification.str("tripId")?.let { id ->
        add("tripId", JsonObject().apply { addProperty("_id", id); add("tripImages", table("trips")[id]?.getAsJsonArray("tripImages") ?: JsonArray()) })
    }
    if (notification.get("flag").asInt == 11) table("bookings")[notification.str("bookingId")]?.let { booking ->
        dues(booking).forEach { (key, value) -> if (value is Int) addProperty(key, value) else addProperty(key, value.toString()) }
    }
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
