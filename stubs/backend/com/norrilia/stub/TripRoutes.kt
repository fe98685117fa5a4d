/*
 * The trip backend stand-in's trips: categories (admin data from categories.json), creating and
 * editing a trip, and a trip's details as a given user sees them.
 */
package com.norrilia.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

fun Backend.tripRoutes() {
    val categories = JsonParser().parse(Backend::class.java.getResource("/categories.json")!!.readText()).asJsonArray
    categories.forEachIndexed { i, c -> c.asJsonObject.addProperty("_id", String.format("%024x", i + 1)) }

    route("GET", "user/getCategories") { categories }

    route("POST", "user/addTrips") { r -> saveTrip(r, r.param("tripId")) }

    route("POST", "admin/editTrip") { r -> saveTrip(r, r.required("tripId")) }

    route("GET", "user/tripDetailsV2") { r -> tripView(trip(r.required("tripId")), r.param("userId") ?: r.userOrNull()?.str("_id")) }
}

/** A stored trip, or 400 when there is none with that id. */
fun Backend.trip(id: String?): JsonObject = table("trips")[id] ?: throw ApiError(400, "This trip does not exist")

/** The caller's own trip. */
fun Backend.ownTrip(r: Request, id: String?): JsonObject =
        trip(id).also { if (it.str("createdBy") != r.user().str("_id")) throw ApiError(403, "Only the trip's creator can change it") }

/** Creates a trip, or updates the caller's trip with the fields that were sent. */
private fun Backend.saveTrip(r: Request, tripId: String?): JsonObject {
    val body = r.body?.asJsonObject ?: throw ApiError(400, "The trip is missing")
    val trip = if (tripId == null) JsonObject().apply {
        val id = newId()
        addProperty("_id", id)
        addProperty("createdBy", r.user().str("_id"))
        addProperty("createdOn", now())
        addProperty("isPublish", false)
        addProperty("price", 0)
        table("trips")[id] = this
    } else ownTrip(r, tripId)
    for ((key, value) in body.entrySet()) if (key != "tripId" && !value.isJsonNull) trip.add(key, value)
    if (trip.str("title") != null && trip.str("startDate") != null) trip.addProperty("isBasicInfoAdded", true)
    if (body.has("price")) trip.addProperty("paymentAdded", true)
    val lat = body.get("latitude")?.asString?.toDoubleOrNull()
    val lng = body.get("longitude")?.asString?.toDoubleOrNull()
    if (lat != null && lng != null) trip.add("locationLongLat", JsonParser().parse("""{"type":"Point","coordinates":[$lng,$lat]}"""))
    return trip
}

/** Dates as the backend writes them, compared as instants. */
fun parseDate(date: String?): Long? = date?.let {
    runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(it).time }.getOrNull()
}

/** A user as others see it: id, name, picture and last seen. */
fun Backend.person(id: String?): JsonObject = JsonObject().apply {
    val user = users[id] ?: return@apply
    for (field in listOf("_id", "fullName", "profilePicURL", "lastSeen")) user.get(field)?.let { add(field, it) }
}

fun JsonObject.ids(name: String): JsonArray = getAsJsonArray(name) ?: JsonArray().also { add(name, it) }

fun JsonArray.has(id: String?): Boolean = any { it.asString == id }

/** A trip's details as the given user sees them. */
fun Backend.tripView(trip: JsonObject, viewerId: String?): JsonObject {
    val view = trip.deepCopy()
    val creator = trip.str("createdBy")
    view.add("createdBy", person(creator))
    view.addProperty("tripId", trip.str("_id"))
    view.addProperty("likedBy", trip.ids("likedBy").size())
    view.addProperty("isLiked", trip.ids("likedBy").has(viewerId))
    view.addProperty("isSaved", trip.ids("savedBy").has(viewerId))
    view.addProperty("isCreator", creator != null && creator == viewerId)
    view.addProperty("comments", table("comments").values.count { it.str("tripId") == trip.str("_id") })
    view.addProperty("isPast", (parseDate(trip.str("endDate")) ?: Long.MAX_VALUE) < System.currentTimeMillis())
    view.add("groupSize", trip.get("groupSize")?.takeUnless { it.isJsonNull }?.let { com.google.gson.JsonPrimitive(it.asString) })
    view.addProperty("minPrice", minPrice(trip))
    // A down payment is offered from 30 days before the start: in 2 milestones, or 3 from 60 days.
    val days = ((parseDate(trip.str("startDate")) ?: 0L) - System.currentTimeMillis()) / 86_400_000L
    view.addProperty("isDownPayment", trip.str("paymentMode") == "Downpayment" && days >= 30)
    view.add("mileStonesNo", if (view.get("isDownPayment").asBoolean) com.google.gson.JsonPrimitive(if (days < 60) 2 else 3) else null)
    for (list in listOf("tripImages", "itinerary", "packages", "accomodationPackage", "leaders", "faq", "category", "going", "invited",
            "highLights", "itemsIncluded", "notIncluded", "placeIncluded")) {
        if (view.get(list) == null) view.add(list, JsonArray())
    }
    bookingView(view, trip, viewerId)
    return view
}

fun JsonArray.objects(): List<JsonObject> = map(JsonElement::getAsJsonObject)
