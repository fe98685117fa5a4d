/*
 * The trip backend stand-in's notifications.
 */
package com.norrilia.stub

fun Backend.notificationRoutes() {
}
