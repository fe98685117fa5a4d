/*
 * Stand-in for the trip backend (api.tripservice.example), which can't be had here: a small working
 * server on 127.0.0.1 with the endpoints that NorriliaApi calls, on their paths and methods, with
 * their form fields, queries and headers. It keeps what it is sent in memory and computes every
 * answer from that. Answers come as {"statusCode", "message", "data"}; errors as {"statusCode",
 * "message"}, and a missing or unknown authorization gets 401. What a real backend would text or
 * mail (an OTP, a reset link) is written to its log.
 */
package com.norrilia.stub

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class ApiError(val status: Int, message: String) : RuntimeException(message)

/** A part of a multipart upload. */
class Upload(val fileName: String, val contentType: String, val bytes: ByteArray)

/** A body that is sent as it is, without the usual envelope. */
class Reply(val body: Any?)

class Request(val query: Map<String, String>, val form: Map<String, String>, val files: Map<String, Upload>,
              val body: JsonElement?, private val authorization: String?, private val backend: Backend) {

    /** A field from the form, the query or a JSON body. */
    fun param(name: String): String? = form[name] ?: query[name] ?: body?.takeIf { it.isJsonObject }?.asJsonObject?.get(name)
            ?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }

    fun required(name: String): String = param(name)?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "$name is required")

    /** The access token that the authorization header carries. */
    val token: String? = authorization?.trim()?.replaceFirst(Regex("(?i)^bearer\\s+"), "")

    /** The signed-in user that the authorization header names. */
    fun user(): JsonObject = userOrNull() ?: throw ApiError(401, "Your session has expired. Please log in again.")

    fun userOrNull(): JsonObject? = backend.tokens[token]?.let { backend.users[it] }
}

class Backend(port: Int = 0) {
    val gson = Gson()
    val users = LinkedHashMap<String, JsonObject>()
    val passwords = HashMap<String, String>()
    val tokens = HashMap<String, String>()
    val files = HashMap<String, Upload>()
    val log: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val tables = HashMap<String, LinkedHashMap<String, JsonObject>>()
    private val routes = HashMap<String, (Request) -> Any?>()
    private val ids = AtomicLong(System.currentTimeMillis() / 1000 shl 32)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"
    /** The chat server stand-in beside it, on the same records. */
    val chat = ChatServer(this)

    init {
        userRoutes()
        tripRoutes()
        feedRoutes()
        createTripRoutes()
        profileRoutes()
        chatRoutes()
        bookingRoutes()
        myProfileRoutes()
        notificationRoutes()
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun route(method: String, path: String, handler: (Request) -> Any?) {
        routes["$method /${path.trimStart('/')}"] = handler
    }

    /** The records of one kind (trips, comments...), by id, in the order they were added. */
    fun table(name: String): LinkedHashMap<String, JsonObject> = tables.getOrPut(name) { LinkedHashMap() }

    /** A new id in the shape of the backend's own (24 hex digits). */
    fun newId(): String = String.format("%024x", ids.incrementAndGet())

    fun now(): String = date(Date())

    fun date(date: Date): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

    fun say(line: String) {
        log += line
        println("[backend] $line")
    }

    fun stop() = server.stop(0).also { chat.stop() }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.replace(Regex("/+"), "/")
        if (exchange.requestMethod == "GET" && path.startsWith("/uploads/")) return serveFile(exchange, path)
        val status: Int
        val reply: Any?
        synchronized(this) {
            var s = 200
            reply = try {
                val handler = routes["${exchange.requestMethod} $path"] ?: throw ApiError(404, "No such endpoint: $path")
                when (val result = handler(parse(exchange))) {
                    is Reply -> result.body
                    else -> mapOf("statusCode" to 200, "message" to "Success", "data" to result)
                }
            } catch (e: ApiError) {
                s = e.status
                mapOf("statusCode" to e.status, "message" to e.message)
            }
            status = s
        }
        val bytes = gson.toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun serveFile(exchange: HttpExchange, path: String) {
        val file = files[path.removePrefix("/uploads/")]
        if (file == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.responseHeaders.add("Content-Type", file.contentType)
        exchange.sendResponseHeaders(200, file.bytes.size.toLong())
        exchange.responseBody.write(file.bytes)
    }

    private fun parse(exchange: HttpExchange): Request {
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val bytes = exchange.requestBody.readBytes()
        val text = String(bytes, Charsets.UTF_8)
        val form = if (type.startsWith("application/x-www-form-urlencoded")) decode(text) else HashMap()
        val files = HashMap<String, Upload>()
        if (type.startsWith("multipart/")) parseMultipart(bytes, type.substringAfter("boundary=").trim('"'), form, files)
        val body = if (type.startsWith("application/json") && text.isNotBlank()) JsonParser().parse(text) else null
        return Request(decode(exchange.requestURI.rawQuery ?: ""), form, files, body,
                exchange.requestHeaders.getFirst("authorization"), this)
    }

    private fun decode(text: String): HashMap<String, String> {
        val map = HashMap<String, String>()
        text.split('&').filter { it.isNotEmpty() }.forEach {
            map[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        return map
    }

    private fun parseMultipart(bytes: ByteArray, boundary: String, form: MutableMap<String, String>, files: MutableMap<String, Upload>) {
        val data = String(bytes, Charsets.ISO_8859_1)
        for (part in data.split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val headers = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (fileName == null) form[name] = String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            else files[name] = Upload(fileName, Regex("(?i)Content-Type:\\s*(\\S+)").find(headers)?.groupValues?.get(1)
                    ?: "application/octet-stream", content.toByteArray(Charsets.ISO_8859_1))
        }
    }
}
