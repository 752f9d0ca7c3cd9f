// A stand-in for Sentry's ingest, where crash reports go and which can't be had here. It takes the envelopes
// the Sentry SDK posts to /api/<project>/envelope/ with this receiver's key, over plain HTTP on a free loopback port,
// and keeps each one it receives (ungzipped), in the order they came. The app reaches it through the system
// property valsalia.crash.dsn, which start() sets to its DSN. It is compiled with the tests; AppStart.hosts() starts it.
package com.valsalia.stubs.crash

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CrashReceiver private constructor() {
    private var server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val key = UUID.randomUUID().toString().replace("-", "")

    /** The envelopes received, each as its text. */
    val envelopes: MutableList<String> = CopyOnWriteArrayList()

    /** The DSN that points the SDK here, e.g. `http://<key>@127.0.0.1:40123/1`. */
    val dsn = "http://$key@${server.address.address.hostAddress}:${server.address.port}/$PROJECT"

    init {
        server.createContext("/") { receive(it) }
    }

    /** Out of reach, as a host the device can't reach is: the port is closed until [up], the DSN kept. */
    fun down() = server.stop(0)

    /** Takes reports again, on the same port. */
    fun up() {
        server = HttpServer.create(server.address, 0).apply { createContext("/") { receive(it) }; start() }
    }

    /** Stops receiving and clears [DSN_PROPERTY] if it still names this receiver. */
    fun stop() {
        server.stop(0)
        if (System.getProperty(DSN_PROPERTY) == dsn) System.clearProperty(DSN_PROPERTY)
    }

    private fun receive(ex: HttpExchange) {
        val auth = ex.requestHeaders.getFirst("X-Sentry-Auth").orEmpty()
        val (status, reply) = when {
            ex.requestMethod != "POST" || ex.requestURI.path != "/api/$PROJECT/envelope/" -> 404 to """{"detail":"not found"}"""
            "sentry_key=$key" !in auth.split(',', ' ') -> 403 to """{"detail":"invalid key"}"""
            else -> {
                val body = if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(ex.requestBody) else ex.requestBody
                val envelope = body.readBytes().decodeToString()
                envelopes += envelope
                val id = Json.parseToJsonElement(envelope.substringBefore('\n')).jsonObject["event_id"]?.jsonPrimitive?.content
                200 to if (id == null) "{}" else """{"id":"$id"}"""
            }
        }
        val bytes = reply.encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val DSN_PROPERTY = "valsalia.crash.dsn"
        private const val PROJECT = 1

        /** Starts a receiver on a free loopback port and names its DSN in [DSN_PROPERTY]. */
        fun start(): CrashReceiver = CrashReceiver().also {
            it.server.start()
            System.setProperty(DSN_PROPERTY, it.dsn)
        }
    }
}
