/*
 * The trip backend stand-in's other people's profiles: follows, past trips, reviews and Instagram photos.
 * Follows are kept as a "following" id array on the follower, reviews in table("reviews"), and a
 * user's Instagram account as "instaId" and "instaToken"; the photos of each Instagram account come
 * from instagram.json beside the stand-in and are served by the Instagram stand-in.
 */
package com.norrilia.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

/** A page of Instagram photos, as the app pages them. */
private const val INSTA_PAGE = 12

fun Backend.profileRoutes() {
    val accounts = JsonParser().parse(Backend::class.java.getResource("/instagram.json")!!.readText()).asJsonArray.objects()
            .associateBy { it.str("id") }
    val media = Instagram.url + "media/"  // starts the Instagram stand-in, which points the app at itself

    /** The photos of the user's Instagram account, newest first as the data file lists them. */
    fun photos(user: JsonObject?): List<JsonObject> {
        val account = accounts[user?.str("instaId")] ?: return emptyList()
        return account.getAsJsonArray("photos").map { it.asString }.map { name ->
            val link = media + account.str("id") + "/" + name + ".png"
            JsonObject().apply {
                addProperty("_id", account.str("id") + "_" + name)
                addProperty("original", link)
                addProperty("thumbnail", link)
                addProperty("thumbnail300", link)
                addProperty("mediaType", "Image")
                addProperty("type", "instagram")
            }
        }
    }

    route("GET", "user/getOthersProfile") { r ->
        val user = users[r.required("userId")] ?: throw ApiError(400, "This user does not exist")
        val self = r.param("selfId")
        val profile = JsonObject()
        for (field in listOf("_id", "fullName", "profilePicURL", "city", "homeTown", "bio")) user.get(field)?.let { profile.add(field, it) }
        profile.addProperty("isFollowing", users[self]?.ids("following")?.has(user.str("_id")) == true)
        profile.addProperty("instaCount", photos(user).size)
        profile.add("reviews", JsonArray().apply { reviewsOf(user.str("_id")).forEach { add(it) } })
        mapOf("profileData" to profile, "activeTrips" to profileTrips(user.str("_id"), self, past = false))
    }

    route("GET", "user/pastTripsforProfile") { r -> profileTrips(r.required("userId"), r.param("selfId"), past = true) }

    route("PUT", "user/followUnfollowUsers") { r ->
        val me = r.user()
        val other = r.required("userId")
        if (users[other] == null) throw ApiError(400, "This user does not exist")
        if (other == me.str("_id")) throw ApiError(400, "You can't follow yourself")
        val following = me.ids("following")
        val follow = r.required("isLike") == "true"
        following.remove(JsonPrimitive(other))
        if (follow) following.add(other)
        if (follow) notify(other, 2, me.str("_id"))
        say("${me.str("_id")} ${if (follow) "follows" else "unfollows"} $other")
        mapOf("statusCode" to 200, "type" to if (follow) "follow" else "unfollow")
    }

    route("PUT", "user/rateUsers") { r ->
        val me = r.user()
        val other = r.required("userId")
        if (users[other] == null) throw ApiError(400, "This user does not exist")
        if (other == me.str("_id")) throw ApiError(400, "You can't review yourself")
        val rating = r.required("rating").toFloatOrNull()?.takeIf { it in 1f..5f } ?: throw ApiError(400, "The rating must be from 1 to 5")
        val review = JsonObject().apply {
            addProperty("_id", newId())
            addProperty("userId", other)
            addProperty("ratedBy", me.str("_id"))
            addProperty("ratedOn", now())
            addProperty("rating", rating)
            r.param("review")?.let { addProperty("review", it) }
        }
        table("reviews")[review.str("_id")!!] = review
        notify(other, 1, me.str("_id"))
        reviewView(review)
    }

    route("PUT", "user/updateInstaToken") { r ->
        val me = r.user()
        me.addProperty("instaId", r.required("userId"))
        me.addProperty("instaToken", r.required("instaToken"))
        session(me, r)
    }

    route("GET", "user/instagramImages") { r ->
        val page = r.param("pageNo")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        photos(users[r.required("userId")]).drop((page - 1) * INSTA_PAGE).take(INSTA_PAGE)
    }
}

/** A review as the app shows it, with the reviewer as others see it. */
private fun Backend.reviewView(review: JsonObject): JsonObject =
        review.deepCopy().apply { remove("userId"); add("ratedBy", person(review.str("ratedBy"))) }

/** The reviews that others wrote of the user. */
fun Backend.reviewsOf(userId: String?): List<JsonObject> =
        table("reviews").values.filter { it.str("userId") == userId }.map { reviewView(it) }

/** The user's published trips, ongoing or to come (or past ones), as rows of a trip list for the viewer. */
private fun Backend.profileTrips(userId: String?, viewerId: String?, past: Boolean): List<JsonObject> =
        table("trips").values.filter { it.str("createdBy") == userId && it.get("isPublish")?.asBoolean == true }
                .map { tripView(it, viewerId) }.filter { it.get("isPast").asBoolean == past }
                .onEach { it.addProperty("spotLeft", spotsLeft(it)) }
