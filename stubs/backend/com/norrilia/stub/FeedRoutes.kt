/*
 * The trip backend stand-in's home feed: explore, top picks, search, category listings, likes, saves and comments.
 */
package com.norrilia.stub

fun Backend.feedRoutes() {
}
