/*
 * The trip backend stand-in's invites, travellers, bookings, cards and payments.
 */
package com.norrilia.stub

fun Backend.bookingRoutes() {
}
