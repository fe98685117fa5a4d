/*
 * The trip backend stand-in's other people's profiles: follows, past trips, reviews and Instagram photos.
 */
package com.norrilia.stub

fun Backend.profileRoutes() {
}
