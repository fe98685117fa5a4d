/*
 * The trip backend stand-in's home feed: explore, top picks, search, category listings, likes, saves and comments.
 * The feed holds the published trips that are not cancelled and have not ended, filtered by the
 * search's query (location, keyword, startDate, endDate, guest).
 */
package com.norrilia.stub

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

private const val DAY = 24 * 60 * 60 * 1000L

fun Backend.feedRoutes() {
    route("GET", "user/trendingScreen") { r ->
        val trips = feedTrips(r)
        val viewer = r.param("userId")
        mapOf("trending" to trips.sortedByDescending { it.ids("likedBy").size() }.take(10).map { trendingItem(it) },
                "upcoming" to trips.filter { (parseDate(it.str("startDate")) ?: 0) > System.currentTimeMillis() }
                        .sortedBy { parseDate(it.str("startDate")) }.map { tripView(it, viewer).apply { addProperty("spotLeft", spotsLeft(it)) } })
    }

    route("GET", "user/topPicks") { r ->
        feedTrips(r).sortedByDescending { it.ids("likedBy").size() + it.ids("savedBy").size() }
                .page(r, 10).map { mapOf("_id" to it.str("_id"), "tripImages" to it.getAsJsonArray("tripImages")?.firstOrNull()) }
    }

    route("GET", "user/searchTripBycategory") { r ->
        val category = r.required("category")
        feedTrips(r).filter { it.getAsJsonArray("category")?.has(category) == true }.sortedBy { parseDate(it.str("startDate")) }
                .page(r, 20).map { trip ->
                    JsonObject().apply {
                        for (field in listOf("_id", "title", "startDate", "endDate")) add(field, trip.get(field))
                        add("tripImages", trip.getAsJsonArray("tripImages")?.firstOrNull())
                    }
                }
    }

    route("GET", "user/trendingLocations") { r ->
        feedTrips(r).mapNotNull { it.str("destination") }.groupingBy { it }.eachCount().entries
                .sortedByDescending { it.value }.take(10).map { it.key }
    }

    route("PUT", "user/likeUnlikeTrips") { r -> mark(r, "likedBy", r.required("isLike") == "true") }

    route("PUT", "user/saveTrips") { r -> mark(r, "savedBy", r.required("isSave") == "true") }

    route("GET", "user/getComments") { r ->
        r.user()
        val comments = comments(trip(r.required("tripId")))
        // Page 1 holds the newest ten, oldest first; each later page the ten before.
        val end = comments.size - ((r.param("pageNo")?.toIntOrNull() ?: 1) - 1) * 10
        mapOf("comments" to comments.subList(maxOf(0, end - 10), maxOf(0, end)).map { commentView(it, comments.size) },
                "count" to comments.size)
    }

    route("PUT", "user/postComments") { r ->
        val user = r.user()
        val trip = trip(r.required("tripId"))
        val comment = JsonObject().apply {
            val id = newId()
            addProperty("_id", id)
            addProperty("tripId", trip.str("_id"))
            addProperty("comment", r.required("comment"))
            addProperty("commentedBy", user.str("_id"))
            addProperty("commentedOn", now())
            table("comments")[id] = this
        }
        notify(trip.str("createdBy"), 5, user.str("_id"), trip.str("_id"), text = comment.str("comment"))
        commentView(comment, comments(trip).size)
    }
}

/** Published trips that are not cancelled and have not ended, as the request's filter narrows them. */
private fun Backend.feedTrips(r: Request): List<JsonObject> {
    val location = r.param("location")?.lowercase()
    val keyword = r.param("keyword")?.lowercase()
    val from = parseDate(r.param("startDate"))
    val to = parseDate(r.param("endDate"))
    val guests = r.param("guest")?.toIntOrNull() ?: 0
    return table("trips").values.filter { trip ->
        trip.get("isPublish")?.asBoolean == true && trip.get("isCancelled")?.asBoolean != true &&
                (parseDate(trip.str("endDate")) ?: Long.MAX_VALUE) >= System.currentTimeMillis() &&
                (location == null || trip.str("destination")?.lowercase()?.contains(location) == true) &&
                (keyword == null || listOf("title", "destination", "description").any { trip.str(it)?.lowercase()?.contains(keyword) == true }) &&
                (from == null || (parseDate(trip.str("startDate")) ?: 0) >= from) &&
                (to == null || (parseDate(trip.str("endDate")) ?: Long.MAX_VALUE) < to + DAY) &&
                spotsLeft(trip) >= guests
    }
}

/** The page that the query's pageNo names (from 1). */
private fun <T> List<T>.page(r: Request, size: Int): List<T> = drop(((r.param("pageNo")?.toIntOrNull() ?: 1) - 1) * size).take(size)

/** The group size less the travellers booked. */
fun Backend.spotsLeft(trip: JsonObject): Int = remainingSeats(trip) ?: 0

/** The lowest price to join: the cheapest package or room, else the trip's price; 0 when free. */
fun minPrice(trip: JsonObject): String {
    if (trip.get("isFree")?.asBoolean == true) return "0"
    val prices = trip.getAsJsonArray("accomodationPackage")?.objects().orEmpty().mapNotNull { it.get("price")?.asDouble } +
            trip.getAsJsonArray("packages")?.objects().orEmpty().flatMap { it.getAsJsonArray("rooms")?.objects().orEmpty() }
                    .mapNotNull { it.get("roomPrice")?.asDouble }
    return (prices.minOrNull() ?: trip.get("price")?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0).toLong().toString()
}

private fun Backend.trendingItem(trip: JsonObject): JsonObject = JsonObject().apply {
    val creator = person(trip.str("createdBy"))
    add("_id", trip.get("_id"))
    add("title", trip.get("title"))
    add("createdBy", creator)
    add("fullName", creator.get("fullName"))
    add("tripImages", trip.getAsJsonArray("tripImages")?.firstOrNull())
}

private fun Backend.mark(r: Request, list: String, on: Boolean): Map<String, Any?> {
    val userId = r.user().str("_id")
    val ids = trip(r.required("tripId")).ids(list)
    ids.remove(JsonPrimitive(userId))
    if (on) ids.add(userId)
    if (on && list == "likedBy") trip(r.required("tripId")).let { notify(it.str("createdBy"), 4, userId, it.str("_id")) }
    val type = if (list == "likedBy") (if (on) "liked" else "unliked") else (if (on) "saved" else "unsaved")
    return mapOf("customMessage" to "Trip $type", "type" to type, "statusCode" to 200)
}

/** A trip's comments, oldest first. */
private fun Backend.comments(trip: JsonObject): List<JsonObject> = table("comments").values.filter { it.str("tripId") == trip.str("_id") }

private fun Backend.commentView(comment: JsonObject, count: Int): JsonObject = JsonObject().apply {
    for (field in listOf("_id", "comment", "commentedOn")) add(field, comment.get(field))
    add("commentedBy", person(comment.str("commentedBy")))
    addProperty("commentCount", count.toString())
}
