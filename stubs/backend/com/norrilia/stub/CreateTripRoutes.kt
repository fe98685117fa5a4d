/*
 * The trip backend stand-in's trip creation: price, itinerary, packages, hotels, leaders, FAQs and publishing.
 * Hotels are supplier data, from hotels.json; a hotel's rooms left for a stay are its rooms less those that
 * the packages of stored trips hold over overlapping dates.
 */
package com.norrilia.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

fun Backend.createTripRoutes() {
    val hotels = JsonParser().parse(Backend::class.java.getResource("/hotels.json")!!.readText()).asJsonArray.objects()
    hotels.forEachIndexed { i, hotel ->
        hotel.addProperty("_id", String.format("%024x", 0x100 + i))
        hotel.getAsJsonArray("rooms").objects().forEachIndexed { j, room -> room.addProperty("_id", String.format("%024x", 0x1000 + i * 16 + j)) }
        hotel.getAsJsonArray("coverPic").objects().forEach { pic -> for (key in listOf("thumbnail", "original")) pic.addProperty(key, url + "uploads/" + pic.str(key)) }
    }

    fun hotel(id: String?): JsonObject = hotels.firstOrNull { it.str("_id") == id } ?: throw ApiError(400, "This hotel does not exist")

    route("GET", "user/searchHotels") { r ->
        r.user()
        val location = r.param("location")?.substringBefore(',')?.trim()?.toLowerCase().orEmpty()
        val keyword = r.param("keyword")?.trim()?.toLowerCase().orEmpty()
        hotels.filter { hotel ->
            val city = hotel.str("city")!!.toLowerCase()
            (location.isEmpty() || city in location || location in city || location in hotel.str("address")!!.toLowerCase()) &&
                    (keyword.isEmpty() || keyword in hotel.str("name")!!.toLowerCase())
        }.map { hotel -> JsonObject().apply { for (key in listOf("_id", "name", "address", "coverPic")) add(key, hotel.get(key)) } }
    }

    route("GET", "user/hotelDetails") { r ->
        r.user()
        val hotel = hotel(r.required("hotelId"))
        val start = parseDate(r.required("startDate")) ?: throw ApiError(400, "startDate is not a date")
        val end = parseDate(r.required("endDate")) ?: throw ApiError(400, "endDate is not a date")
        val held = HashMap<String, Int>()
        for (trip in table("trips").values) for (pack in trip.ids("packages").objects()) {
            if (pack.getAsJsonObject("hotelId").str("_id") != hotel.str("_id")) continue
            if ((parseDate(pack.str("startDate")) ?: 0) > end || (parseDate(pack.str("endDate")) ?: 0) < start) continue
            for (room in pack.getAsJsonArray("rooms").objects()) held.merge(room.str("roomId")!!, room.get("totalRooms").asInt, Int::plus)
        }
        JsonObject().apply {
            for (key in listOf("_id", "name", "address", "coverPic")) add(key, hotel.get(key))
            addProperty("startDate", r.param("startDate"))
            addProperty("endDate", r.param("endDate"))
            add("accomodation", JsonArray().apply {
                for (room in hotel.getAsJsonArray("rooms").objects()) add(JsonObject().apply {
                    for (key in listOf("_id", "title", "description", "cost", "accomodateCount")) add(key, room.get(key))
                    addProperty("availableCount", room.get("totalRooms").asInt - (held[room.str("_id")] ?: 0))
                    addProperty("rooms", 0)
                })
            })
        }
    }

    // Own packages (accomodationPackage) and hotel packages (packages) replace the trip's lists that are sent.
    // Paying the hotels' deposit (paymentType 1) or full amount (2) first charges the amount to the card.
    route("PUT", "user/addPackage") { r ->
        val trip = ownTrip(r, r.required("tripId"))
        val body = r.body!!.asJsonObject
        if (body.get("paymentType")?.asInt in listOf(1, 2)) charge(r.user().str("_id")!!, body.str("cardId"), body.get("amount")?.asFloat ?: 0f)
        body.getAsJsonArray("accomodationPackage")?.let { trip.add("accomodationPackage", it) }
        body.getAsJsonArray("packages")?.let { packages ->
            trip.add("packages", JsonArray().apply {
                for (pack in packages.objects()) {
                    val hotel = hotel(pack.str("hotelId"))
                    add(JsonObject().apply {
                        addProperty("_id", newId())
                        addProperty("tripId", trip.str("_id"))
                        add("hotelId", JsonObject().apply { for (key in listOf("_id", "name", "coverPic")) add(key, hotel.get(key)) })
                        addProperty("startDate", pack.str("startDate"))
                        addProperty("endDate", pack.str("endDate"))
                        add("rooms", JsonArray().apply {
                            for (room in pack.getAsJsonArray("rooms").objects()) add(room.deepCopy().apply {
                                addProperty("_id", newId())
                                addProperty("accomodateCount", room.str("accomodateCount")?.toIntOrNull())
                            })
                        })
                    })
                }
            })
        }
        for (key in listOf("paymentType", "amount", "totalAmount", "downPayPerc", "installmentsNo")) body.get(key)?.let { trip.add("package" + key.capitalize(), it) }
        trip.addProperty("packageAdded", true)
        JsonObject().apply { addProperty("_id", trip.str("_id")) }
    }

    route("PUT", "user/addEditItinerary") { r ->
        val trip = ownTrip(r, r.required("tripId"))
        val itinerary = r.body!!.asJsonObject.getAsJsonArray("itinerary") ?: throw ApiError(400, "itinerary is required")
        trip.add("itinerary", itinerary)
        trip.addProperty("itineraryAdded", itinerary.objects().any { (it.getAsJsonArray("division")?.size() ?: 0) > 0 })
        JsonObject().apply { addProperty("_id", trip.str("_id")) }
    }

    route("PUT", "user/addEditTripLeaders") { r ->
        val trip = ownTrip(r, r.required("tripId"))
        val leader = JsonObject().apply {
            addProperty("_id", r.param("leaderId") ?: newId())
            addProperty("name", r.required("name"))
            addProperty("profession", r.param("profession"))
            addProperty("desc", r.param("desc"))
            r.body!!.asJsonObject.get("image")?.let { add("image", it) }
        }
        trip.addProperty("leadersAdded", trip.ids("leaders").put(leader).size() > 0)
        leader
    }

    route("PUT", "user/addEditFaq") { r ->
        val trip = ownTrip(r, r.required("tripId"))
        val faq = JsonObject().apply {
            addProperty("_id", r.param("faqId") ?: newId())
            addProperty("question", r.required("question"))
            addProperty("answer", r.required("answer"))
        }
        trip.addProperty("faqAdded", trip.ids("faq").put(faq).size() > 0)
        faq
    }

    // flag 1 deletes a leader, 2 a FAQ.
    route("DELETE", "user/deleteTripData") { r ->
        val trip = ownTrip(r, r.required("tripId"))
        val (list, flag) = when (r.required("flag")) {
            "1" -> "leaders" to "leadersAdded"
            "2" -> "faq" to "faqAdded"
            else -> throw ApiError(400, "Unknown flag")
        }
        val id = r.required("id")
        val items = trip.ids(list)
        if (!items.removeIf { it.asJsonObject.str("_id") == id }) throw ApiError(400, "This item does not exist")
        trip.addProperty(flag, items.size() > 0)
        JsonObject().apply { addProperty("_id", id) }
    }

    route("PUT", "user/publishTrip") { r ->
        val trip = ownTrip(r, r.required("tripId"))
        if (trip.get("isBasicInfoAdded")?.asBoolean != true || trip.get("paymentAdded")?.asBoolean != true || trip.get("packageAdded")?.asBoolean != true)
            throw ApiError(400, "Add the basic info, the price and a package before publishing")
        trip.addProperty("isPublish", true)
        say("trip ${trip.str("_id")} published")
        JsonObject().apply { addProperty("_id", trip.str("_id")) }
    }
}

/** Adds the item, or replaces the one with its _id; the list. */
private fun JsonArray.put(item: JsonObject): JsonArray {
    val i = indexOfFirst { it.asJsonObject.str("_id") == item.str("_id") }
    if (i == -1) add(item) else set(i, item)
    return this
}

private fun JsonArray.removeIf(test: (com.google.gson.JsonElement) -> Boolean): Boolean {
    val i = indexOfFirst(test)
    if (i != -1) remove(i)
    return i != -1
}
