/*
 * The trip backend stand-in's trip creation: price, itinerary, packages, hotels, leaders, FAQs and publishing.
 */
package com.norrilia.stub

fun Backend.createTripRoutes() {
}
