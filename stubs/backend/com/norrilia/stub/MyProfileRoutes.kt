/*
 * The trip backend stand-in's own profile: my trips, participating, invites, saved trips, payments, receipts, reviews, settings.
 */
package com.norrilia.stub

fun Backend.myProfileRoutes() {
}
