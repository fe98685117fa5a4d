/*
 * The trip backend stand-in's own profile: my trips, participating, invites, saved trips, payments, receipts, reviews, settings.
 * The app's links and contact details (admin data) come from defaults.json.
 */
package com.norrilia.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Date
import kotlin.math.ceil

fun Backend.myProfileRoutes() {
    val defaults = JsonParser().parse(Backend::class.java.getResource("/defaults.json")!!.readText())

    // The profile tab: name, picture, counts, whether Stripe is connected, and the app's links.
    route("GET", "user/myProfileData") { r ->
        val me = r.user()
        val id = me.str("_id")
        JsonObject().apply {
            addProperty("id", id)
            for (field in listOf("fullName", "profilePicURL", "stripeVerified")) me.get(field)?.let { add(field, it) }
            addProperty("myTrips", table("trips").values.count { it.str("createdBy") == id && it.get("isCancelled")?.asBoolean != true })
            addProperty("participating", table("bookings").values.count { it.str("bookedBy") == id && it.str("status") == "booked" })
            addProperty("invites", table("invites").values.count { it.str("userId") == id && it.str("status") == "pending" })
            add("defaults", defaults)
        }
    }

    // Ends the session that the authorization header names.
    route("POST", "user/userLogOut") { r ->
        r.user()
        tokens.remove(r.token)
        say("logged out session ${r.token}")
        null
    }

    route("POST", "user/updateProfile") { r ->
        val user = r.user()
        r.required("fullName")
        r.param("email")?.toLowerCase()?.takeIf { it.isNotEmpty() }?.let { email ->
            if (users.values.any { it !== user && it.str("email") == email }) throw ApiError(400, "This e-mail is already registered")
        }
        for (field in listOf("fullName", "email", "city", "homeTown", "bio", "mobileNo", "countryCode")) {
            r.param(field)?.let { user.addProperty(field, if (field == "email") it.toLowerCase() else it) }
        }
        r.param("profilePicURL")?.let { user.add("profilePicURL", JsonParser().parse(it)) }
        session(user, r)
    }

    route("POST", "user/changePassword") { r ->
        val id = r.user().str("_id")!!
        if (passwords[id] != r.required("oldPassword")) throw ApiError(400, "The old password is incorrect")
        passwords[id] = r.required("newPassword")
        mapOf("customMessage" to "Your password has been changed")
    }

    // A problem report: the description comes as "email", as the app sends it.
    route("POST", "user/report") { r ->
        val report = JsonObject().apply {
            addProperty("_id", newId())
            addProperty("userId", r.user().str("_id"))
            addProperty("subject", r.required("subject"))
            addProperty("description", r.required("email"))
            r.param("image")?.let { add("image", JsonParser().parse(it)) }
            addProperty("createdOn", now())
        }
        table("reports")[report.str("_id")!!] = report
        say("problem reported: ${report.str("subject")}")
        null
    }

    // The signed-in user's reviews from others, as written by user/rateUsers.
    route("GET", "user/getReviews") { r ->
        mapOf("reviews" to reviewsOf(r.user().str("_id")))
    }

    // The caller's trips, published ones by their dates, and the unpublished ones.
    route("GET", "user/getMyTrips") { r ->
        val id = r.user().str("_id")
        val now = System.currentTimeMillis()
        val mine = table("trips").values.filter { it.str("createdBy") == id && it.get("isCancelled")?.asBoolean != true }
        val (published, unpublished) = mine.partition { it.get("isPublish")?.asBoolean == true }
        fun start(trip: JsonObject) = parseDate(trip.str("startDate")) ?: Long.MAX_VALUE
        fun end(trip: JsonObject) = parseDate(trip.str("endDate")) ?: Long.MAX_VALUE
        mapOf("upcoming" to published.filter { start(it) > now }.map { tripRow(it) },
                "current" to published.filter { start(it) <= now && end(it) >= now }.map { tripRow(it) },
                "past" to published.filter { end(it) < now }.map { tripRow(it) },
                "unpublished" to unpublished.map { tripRow(it) })
    }

    // The trips that the caller saved, 20 a page.
    route("GET", "user/mySavedTrips") { r ->
        val id = r.user().str("_id")
        val page = r.param("pageNo")?.toIntOrNull() ?: 1
        table("trips").values.filter { it.ids("savedBy").has(id) }.drop((page - 1) * 20).take(20).map { tripRow(it) }
    }

    // The trips that the caller has booked and not cancelled, 20 a page, each with its booking's id.
    route("GET", "user/myBookedTrips") { r ->
        val id = r.user().str("_id")
        val page = r.param("pageNo")?.toIntOrNull() ?: 1
        table("bookings").values.filter { it.str("bookedBy") == id && it.str("status") == "booked" }.drop((page - 1) * 20).take(20)
                .map { booking -> tripRow(trip(booking.str("tripId"))).apply { addProperty("bookingId", booking.str("_id")) } }
    }

    // The trips that the caller is invited to and has not answered, 20 a page, with who invited.
    route("GET", "user/listInvitedTrips") { r ->
        val id = r.user().str("_id")
        val page = r.param("pageNo")?.toIntOrNull() ?: 1
        table("invites").values.filter { it.str("userId") == id && it.str("status") == "pending" }.drop((page - 1) * 20).take(20)
                .map { invite -> tripRow(trip(invite.str("tripId"))).apply { add("invitedBy", person(invite.str("invitedBy"))) } }
    }

    // The caller's answer to an invitation to a trip: isAccepted "true" or "false".
    route("PUT", "user/acceptRejectInvitation") { r ->
        val id = r.user().str("_id")
        val tripId = r.required("tripId")
        val accepted = r.required("isAccepted") == "true"
        val invite = table("invites").values.firstOrNull { it.str("userId") == id && it.str("tripId") == tripId && it.str("status") == "pending" }
                ?: throw ApiError(400, "This invitation does not exist")
        invite.addProperty("status", if (accepted) "accepted" else "rejected")
        invite
    }

    // The caller's payments: what is still due on their bookings, and every payment they made.
    route("GET", "user/myPendingTrips") { r ->
        val id = r.user().str("_id")
        paymentData(table("bookings").values.filter { it.str("bookedBy") == id }) { trip(it.str("tripId")).str("createdBy") }
    }

    // The caller's receipts: what is still due on bookings of their trips, and every payment received.
    route("GET", "user/myReceipts") { r ->
        val id = r.user().str("_id")
        paymentData(table("bookings").values.filter { table("trips")[it.str("tripId")]?.str("createdBy") == id }) { it.str("bookedBy") }
    }

    // The trip's creator gives a booking a later due date for its next instalment.
    route("PUT", "user/extendDueDate") { r ->
        val booking = table("bookings")[r.required("bookingId")]?.takeIf { it.str("status") == "booked" }
                ?: throw ApiError(400, "This booking does not exist")
        ownTrip(r, booking.str("tripId"))
        booking.addProperty("dueDate", r.required("dueDate"))
        mapOf("customMessage" to "The due date has been extended")
    }

    // Where Stripe sends the user back once the account is connected: state is the user's id.
    route("GET", "user/stripeConnect") { r ->
        val user = users[r.required("state")] ?: throw ApiError(400, "No such user")
        // The code Stripe sends back is only required to be present here; it is never exchanged at
        // Stripe's OAuth token endpoint, which is how a Stripe Connect platform obtains the
        // connected account.
        r.required("code")
        user.addProperty("stripeVerified", true)
        say("Stripe connected for ${user.str("_id")}")
        mapOf("stripeVerified" to true)
    }
}

/** A trip as the lists show it: title, dates, first picture, creator and how many are going. */
private fun Backend.tripRow(trip: JsonObject): JsonObject = JsonObject().apply {
    for (field in listOf("_id", "title", "startDate", "endDate", "createdBy")) trip.get(field)?.let { add(field, it) }
    trip.getAsJsonArray("tripImages")?.firstOrNull()?.let { add("tripImages", it) }
    addProperty("going", activeBookings(trip.str("_id")).size)
}

/**
 * model.paymenthistory.PaymentDatum for these bookings: "pending" what is still due on each, "all"
 * each payment made; the person shown on a row (name, picture) is the one that `other` names.
 */
private fun Backend.paymentData(bookings: List<JsonObject>, other: (JsonObject) -> String?): Map<String, List<JsonObject>> = mapOf(
        "pending" to bookings.mapNotNull { booking -> pending(booking)?.also { paymentRow(it, booking, other(booking)) } },
        "all" to bookings.flatMap { booking ->
            booking.ids("payments").objects().map { payment ->
                JsonObject().apply {
                    addProperty("trxId", payment.str("_id"))
                    add("amountPaid", payment.get("amount"))
                    add("createdAt", payment.get("paidOn"))
                    paymentRow(this, booking, other(booking))
                }
            }
        })

/** The booking's trip (id, title, start, pictures, creator), its price, and the person a payment row shows. */
private fun Backend.paymentRow(row: JsonObject, booking: JsonObject, personId: String?) {
    val trip = trip(booking.str("tripId"))
    row.addProperty("tripId", trip.str("_id"))
    for (field in listOf("title", "startDate", "tripImages", "createdBy")) trip.get(field)?.let { row.add(field, it) }
    row.add("totalAmount", booking.get("totalAmount"))
    for (field in listOf("fullName", "profilePicURL")) person(personId).get(field)?.let { row.add(field, it) }
}

/**
 * What is still due on a booked booking, or null when it is paid. A Downpayment booking pays in
 * installmentsNo instalments: downPayPerc% of the price (rounded up) first, then the rest (with three,
 * 40% of it and then 60%), the last one due 30 days before the trip starts and each earlier one 30
 * days before the next; a due date that the creator extended (dueDate) holds when it is later.
 */
private fun Backend.pending(booking: JsonObject): JsonObject? {
    val total = booking.get("totalAmount")?.asFloat ?: 0f
    val paid = booking.get("amountPaid").asFloat
    if (booking.str("status") != "booked" || total - paid <= 0f) return null
    val count = if (booking.str("paymentMode") == "Downpayment") maxOf(booking.get("installmentsNo")?.asInt ?: 1, 1) else 1
    val first = ceil(total * (booking.get("downPayPerc")?.asInt ?: 0) / 100)
    // What is paid in all once each instalment is paid.
    val steps = listOf(first, first + (total - first) * 0.4f).take(count - 1) + total
    val next = steps.indexOfFirst { it > paid + 0.005f }
    val start = parseDate(trip(booking.str("tripId")).str("startDate")) ?: System.currentTimeMillis()
    val due = maxOf(start - (count - next) * 30 * 86_400_000L, parseDate(booking.str("dueDate")) ?: 0L)
    fun cents(amount: Float) = Math.round(amount * 100) / 100f
    return JsonObject().apply {
        addProperty("_id", booking.str("_id"))
        addProperty("type", "BookTrip")
        addProperty("amountPaid", paid)
        addProperty("leftAmount", cents(total - paid))
        addProperty("leftAmount1", cents(steps[next] - paid))
        if (count - next >= 2) addProperty("leftAmount2", cents(steps[next + 1] - steps[next]))
        addProperty("leftInstallments", count - next)
        addProperty("dueDate", date(Date(due)))
    }
}
