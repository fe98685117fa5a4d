/*
 * The trip backend stand-in's own profile: my trips, participating, invites, saved trips, payments, receipts, reviews, settings.
 * The app's links and contact details (admin data) come from defaults.json.
 */
package com.norrilia.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser

fun Backend.myProfileRoutes() {
    val defaults = JsonParser().parse(Backend::class.java.getResource("/defaults.json")!!.readText())

    // The profile tab: name, picture, counts, whether Stripe is connected, and the app's links.
    route("GET", "user/myProfileData") { r ->
        val me = r.user()
        val id = me.str("_id")
        JsonObject().apply {
            addProperty("id", id)
            for (field in listOf("fullName", "profilePicURL", "stripeVerified")) me.get(field)?.let { add(field, it) }
            addProperty("myTrips", table("trips").values.count { it.str("createdBy") == id })
            addProperty("participating", table("bookings").values.count { it.str("userId") == id })
            addProperty("invites", table("invites").values.count { it.str("userId") == id })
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
        val id = r.user().str("_id")
        mapOf("reviews" to table("reviews").values.filter { it.str("userId") == id }.map { review ->
            review.deepCopy().apply { remove("userId"); add("ratedBy", person(review.str("ratedBy"))) }
        })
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

    // Where Stripe sends the user back once the account is connected: state is the user's id.
    route("GET", "user/stripeConnect") { r ->
        val user = users[r.required("state")] ?: throw ApiError(400, "No such user")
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
    addProperty("going", table("bookings").values.count { it.str("tripId") == trip.str("_id") })
}
