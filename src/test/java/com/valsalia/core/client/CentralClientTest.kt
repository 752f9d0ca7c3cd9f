package com.valsalia.core.client

import com.sun.net.httpserver.HttpServer
import com.valsalia.core.models.AssistantAsk
import com.valsalia.core.models.AssistantChunk
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

class CentralClientTest {
    private class Answer(val status: Int, val body: String)

    private val answers = ConcurrentHashMap<String, Answer>()
    private val seen = ConcurrentHashMap<String, Map<String, String?>>()
    private lateinit var server: HttpServer

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            seen[path] = listOf("Authorization", "X-ValsaLia-Client-Version", "X-ValsaLia-Proxy-Credential", "If-None-Match")
                .associateWith { exchange.requestHeaders.getFirst(it) }
            val answer = answers[path] ?: Answer(404, "")
            val bytes = answer.body.toByteArray()
            exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun client(token: String?) = CentralClient(
        "http://${server.address.hostString}:${server.address.port}/".toHttpUrl(),
        token, "0.16.7", OkHttpClient(), { "credential" },
    )

    private fun refusal(block: suspend () -> Unit): Throwable = try {
        runBlocking { block() }
        fail("expected a refusal")
        throw AssertionError()
    } catch (e: Exception) {
        e
    }

    @Test
    fun signInThenLoadServersWithTheBearerAndVersionHeaders() = runBlocking {
        answers["/api/auth/login"] = Answer(200, """{"device_id":5,"device_token":"tok","name":"Phone"}""")
        answers["/api/devices/me/servers"] = Answer(200, """[{"server_id":1,"name":"A","location":"NL","endpoint":"127.0.0.1:51820",
            "server_pubkey":"k","my_tunnel_ip":"10.8.0.2","allowed_ips":"0.0.0.0/0"}]""")
        val login = client(null).login("a@b.c", "pw", "pub", "Phone")
        assertNull(seen.getValue("/api/auth/login")["Authorization"])
        val servers = client(login.deviceToken).myServers()
        assertEquals(listOf(1L), servers.map { it.id })
        assertEquals(
            mapOf("Authorization" to "Bearer tok", "X-ValsaLia-Client-Version" to "0.16.7",
                "X-ValsaLia-Proxy-Credential" to "credential", "If-None-Match" to null),
            seen.getValue("/api/devices/me/servers"),
        )
    }

    @Test
    fun refusalsBecomeTypedErrors() {
        answers["/api/devices/me/name"] = Answer(409, """{"error":{"code":"EMAIL_TAKEN","message":"taken"}}""")
        val server = refusal { client("tok").changeName("x") } as CentralClientError.Server
        assertEquals(409 to APIErrorCode.EmailTaken, server.statusCode to server.code)
        assertEquals(APIErrorMessage.friendly(APIErrorCode.EmailTaken), server.friendlyMessage())
        answers["/api/devices/me"] = Answer(401, """{"error":{"code":"UNAUTHORIZED","message":"revoked"}}""")
        assertEquals(CentralClientError.Unauthorized, refusal { client("tok").meInfo() })
        // Without a token the call is refused before anything is sent.
        seen.clear()
        assertEquals(CentralClientError.Unauthorized, refusal { client(null).myServers() })
        assertTrue(seen.isEmpty())
    }

    @Test
    fun connectIntentReadsItsTopLevelCode() = runBlocking {
        val path = "/api/devices/me/connect-intent"
        answers[path] = Answer(503, """{"code":"NODE_UNAVAILABLE"}""")
        assertEquals(CentralClient.IntentResult.NodeUnavailable, client("tok").connectIntent(1, "ipv4"))
        answers[path] = Answer(404, """{"code":"NOT_FOUND"}""")
        assertEquals(CentralClient.IntentResult.StaleList, client("tok").connectIntent(1, "ipv4"))
        answers[path] = Answer(200, """{"status":"ready"}""")
        assertEquals(CentralClient.IntentResult.Ready, client("tok").connectIntent(1, "ipv4"))
    }

    @Test
    fun splitRoutesSendsItsVersionAndReadsNotModified() = runBlocking {
        val path = "/api/devices/me/split-routes"
        answers[path] = Answer(304, "")
        assertNull(client("tok").splitRoutes("v1"))
        assertEquals("\"v1\"", seen.getValue(path)["If-None-Match"])
        answers[path] = Answer(200, """{"version":"v2","groups":{"services":["10.0.0.0/8"],"carriers":[]}}""")
        val routes = client("tok").splitRoutes(null)
        assertEquals("v2" to listOf("10.0.0.0/8"), routes?.version to routes?.groups?.services)
        assertNull(seen.getValue(path)["If-None-Match"])
    }

    @Test
    fun theAssistantStreamReadsItsDataLines() = runBlocking {
        val path = "/api/devices/me/assistant"
        answers[path] = Answer(200, "event: x\ndata: {\"prompt\":\"P\"}\n\ndata: {\"delta\":\"Hel\"}\n" +
            "data: {\"delta\":\"lo \"}\ndata: {\"done\":true,\"model\":\"m\"}\n")
        val chunks = client("tok").assistantBriefStream(AssistantAsk()).toList()
        assertEquals(4, chunks.size)
        assertEquals(AssistantChunk.Delta("Hel"), chunks[1])
        val done = chunks.last() as AssistantChunk.Done
        assertEquals(listOf("Hello", "P", "m"), listOf(done.brief.text, done.brief.prompt, done.brief.model))
        answers[path] = Answer(200, "data: {\"delta\":\"a\"}\ndata: {\"error\":\"overloaded\"}\n")
        assertEquals(CentralClientError.Transport("overloaded"), refusal { client("tok").assistantBriefStream(AssistantAsk()).toList() })
    }

    @Test
    fun theFrontCacheKeepsOneRoadPerNetwork() {
        val bytes = HashMap<String, ByteArray>()
        val cache = FrontCache(object : FrontCacheStore {
            override fun read(key: String) = bytes[key]
            override fun write(key: String, value: ByteArray?) {
                if (value == null) bytes.remove(key) else bytes[key] = value
            }
        })
        val road = CentralCandidate("https://127.0.0.1:8443/".toHttpUrl(), "central.example", "front.example")
        cache.remember(road, "wifi")
        assertEquals(road, cache.lastGood("wifi"))
        assertNull(cache.lastGood("cellular"))
        cache.forget("wifi")
        assertNull(cache.lastGood("wifi"))
    }
}
