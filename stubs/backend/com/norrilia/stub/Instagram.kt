/*
 * Stand-in for Instagram's sign-in (api.instagram.com), which can't be had here: a small working
 * server on 127.0.0.1 with the authorize page and the code-for-token exchange that
 * com.norrilia.instagram.InstagramApp calls, and the accounts' photos. Its accounts come from
 * instagram.json. It points the app at itself through the system properties
 * norrilia.instagramAuthUrl and norrilia.instagramTokenUrl; the backend stand-in starts it.
 */
package com.norrilia.stub

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO

object Instagram {
    private class Grant(val account: String, val clientId: String, val redirectUri: String)

    private val accounts = JsonParser().parse(Instagram::class.java.getResource("/instagram.json")!!.readText()).asJsonArray
            .map { it.asJsonObject }.associateBy { it.get("username").asString }
    private val codes = HashMap<String, Grant>()
    val log: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> try { synchronized(this) { handle(exchange) } } finally { exchange.close() } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        System.setProperty("norrilia.instagramAuthUrl", url + "oauth/authorize/")
        System.setProperty("norrilia.instagramTokenUrl", url + "oauth/access_token")
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = decode(exchange.requestURI.rawQuery ?: "")
        val form = decode(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
        when {
            path == "/oauth/authorize/" && exchange.requestMethod == "GET" -> authorizePage(exchange, query, null)
            path == "/oauth/authorize/" && exchange.requestMethod == "POST" -> authorize(exchange, query, form)
            path == "/oauth/access_token" && exchange.requestMethod == "POST" -> accessToken(exchange, form)
            path.startsWith("/media/") && exchange.requestMethod == "GET" -> photo(exchange, path.removePrefix("/media/"))
            else -> send(exchange, 404, "text/plain", "Not found")
        }
    }

    /** The sign-in page: a username and the choice to authorize the app or not. */
    private fun authorizePage(exchange: HttpExchange, query: Map<String, String>, error: String?) {
        if (query["response_type"] != "code" || query["client_id"].isNullOrEmpty() || query["redirect_uri"].isNullOrEmpty()) {
            return send(exchange, 400, "text/plain", "Invalid request: client_id, redirect_uri and response_type=code are required")
        }
        val action = "/oauth/authorize/?" + exchange.requestURI.rawQuery
        send(exchange, 200, "text/html", """<html><body><h1>Instagram</h1>
            |<p>${query["client_id"]} would like to access your profile and media.</p>${error?.let { "<p>$it</p>" } ?: ""}
            |<form method="post" action="$action"><input name="username" placeholder="Username">
            |<button name="allow" value="1">Authorize</button><button name="deny" value="1">Cancel</button></form>
            |</body></html>""".trimMargin())
    }

    /** The form's answer: back to the app's redirect address with a code, or with the refusal. */
    private fun authorize(exchange: HttpExchange, query: Map<String, String>, form: Map<String, String>) {
        val redirect = query["redirect_uri"] ?: return authorizePage(exchange, query, null)
        if (form["deny"] != null) {
            say("${form["username"]} denied ${query["client_id"]}")
            return redirect(exchange, "$redirect?error=access_denied&error_reason=user_denied&error_description=" +
                    URLEncoder.encode("The user denied your request.", "UTF-8"))
        }
        // Only the username is asked for and checked here, while Instagram's sign-in also requires
        // the account's password.
        val account = accounts[form["username"]] ?: return authorizePage(exchange, query, "The username you entered doesn't belong to an account.")
        val code = UUID.randomUUID().toString().replace("-", "")
        // Any client_id and redirect_uri are accepted here, whereas Instagram accepts only a
        // registered client and its registered redirect address.
        codes[code] = Grant(account.get("id").asString, query["client_id"] ?: "", redirect)
        say("${form["username"]} authorized ${query["client_id"]}")
        redirect(exchange, "$redirect?code=$code")
    }

    /** The code (once) for an access token and the account it belongs to. */
    private fun accessToken(exchange: HttpExchange, form: Map<String, String>) {
        val grant = codes[form["code"]]
        // client_secret is never checked here, though Instagram's code-for-token exchange requires
        // the client's secret along with the code.
        if (form["grant_type"] != "authorization_code" || grant == null || grant.clientId != form["client_id"] || grant.redirectUri != form["redirect_uri"]) {
            say("code ${form["code"]} refused")
            return send(exchange, 400, "application/json", Gson().toJson(mapOf("error_type" to "OAuthException", "code" to 400,
                    "error_message" to "Matching code was not found or was already used.")))
        }
        codes.remove(form["code"])
        val account = accounts.values.first { it.get("id").asString == grant.account }
        val token = grant.account + "." + UUID.randomUUID().toString().replace("-", "")
        say("token issued for ${account.get("username").asString}")
        send(exchange, 200, "application/json", Gson().toJson(mapOf("access_token" to token, "user" to mapOf(
                "id" to grant.account, "username" to account.get("username").asString, "full_name" to account.get("full_name").asString,
                "profile_picture" to url + "media/" + grant.account + "/profile.png"))))
    }

    /** A photo of an account (or its profile picture), as a small plain picture. */
    private fun photo(exchange: HttpExchange, name: String) {
        val account = accounts.values.firstOrNull { it.get("id").asString == name.substringBefore('/') }
        val photo = name.substringAfter('/').removeSuffix(".png")
        if (account == null || photo != "profile" && account.getAsJsonArray("photos").none { it.asString == photo }) {
            return send(exchange, 404, "text/plain", "Not found")
        }
        // Every photo is a plain 64 by 64 square of one colour, drawn from the name's hash, rather
        // than the account's real picture.
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = java.awt.Color(name.hashCode() and 0xffffff)
        graphics.fillRect(0, 0, 64, 64)
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        send(exchange, 200, "image/png", bytes)
    }

    private fun say(line: String) {
        log += line
        println("[instagram] $line")
    }

    private fun redirect(exchange: HttpExchange, location: String) {
        exchange.responseHeaders.add("Location", location)
        exchange.sendResponseHeaders(302, -1)
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: String) = send(exchange, status, type, body.toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun decode(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
}
