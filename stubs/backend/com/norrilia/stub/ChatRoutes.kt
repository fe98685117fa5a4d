/*
 * The trip backend stand-in's chat: the chat list and a conversation's messages.
 */
package com.norrilia.stub

fun Backend.chatRoutes() {
}
