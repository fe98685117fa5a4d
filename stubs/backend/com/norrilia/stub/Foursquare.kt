/*
 * Stand-in for Foursquare's venues API (api.foursquare.com/v2/venues/explore), which can't be had here:
 * a small working server on 127.0.0.1 that answers the explore call with venues from
 * foursquare-venues.json, those of the asked section, nearest to ll first, in the shape that the
 * explore API answers ({"meta", "response": {"totalResults", "groups": [{"items": [{"venue", "tips"}]}]}}).
 * The app finds it through the system property norrilia.foursquareUrl.
 */
package com.norrilia.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class Foursquare(port: Int = 0) {
    private val venues = JsonParser().parse(Foursquare::class.java.getResource("/foursquare-venues.json")!!.readText()).asJsonArray.objects()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/v2/venues/explore"

    init {
        server.createContext("/v2/venues/explore") { exchange ->
            try {
                val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
                        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val (status, body) = explore(query)
                val bytes = Gson().toJson(body).toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun explore(query: Map<String, String>): Pair<Int, Any> {
        // Only whether client_id, client_secret and v are present is checked, so any non-blank
        // credentials pass here, whereas Foursquare's API rejects credentials it doesn't know.
        val missing = listOf("client_id", "client_secret", "v", "ll").firstOrNull { query[it].isNullOrBlank() }
        val ll = query["ll"]?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }
        if (missing != null || ll == null || ll.size != 2)
            return 400 to mapOf("meta" to mapOf("code" to 400, "errorType" to "param_error", "errorDetail" to "Must provide a valid ll, client_id, client_secret and v"))
        val section = query["section"]
        // The radius and offset parameters are ignored: every answer starts at the nearest venue
        // and reaches a fixed 100 km, where the explore API honours both.
        val items = venues.filter { section == null || section == "topPicks" || it.str("section") == section }
                .map { it to distance(ll[0], ll[1], it.get("lat").asDouble, it.get("lng").asDouble) }
                .filter { it.second <= 100_000 }
                .sortedBy { it.second }
                .take(query["limit"]?.toIntOrNull() ?: 30)
                .map { (venue, metres) -> item(venue, metres) }
        return 200 to mapOf("meta" to mapOf("code" to 200),
                "response" to mapOf("totalResults" to items.size,
                        "groups" to listOf(mapOf("type" to "Recommended Places", "name" to "recommended", "items" to items))))
    }

    /**
     * Each venue's categories are always an empty list here, where the explore API lists them.
     */
    private fun item(venue: JsonObject, metres: Int) = mapOf(
            "referralId" to "e-0-" + venue.str("name").hashCode(),
            "venue" to mapOf(
                    "id" to String.format("%024x", venue.str("name").hashCode().toLong() and 0xffffffffL),
                    "name" to venue.str("name"),
                    "location" to mapOf("address" to venue.str("address"), "lat" to venue.get("lat").asDouble,
                            "lng" to venue.get("lng").asDouble, "distance" to metres, "city" to venue.str("city"),
                            "country" to venue.str("country"),
                            "formattedAddress" to listOf(venue.str("address"), venue.str("city"), venue.str("country"))),
                    "categories" to emptyList<Any>(),
                    "rating" to venue.get("rating").asDouble),
            "tips" to listOf(mapOf("text" to venue.str("tip"))))

    /** Metres between two points, along the earth's surface. */
    private fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Int {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2)
        return (6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))).toInt()
    }
}
