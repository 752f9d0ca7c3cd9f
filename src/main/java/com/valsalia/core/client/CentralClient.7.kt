package com.valsalia.core.client

import com.valsalia.core.coreJson
import com.valsalia.core.models.AssistantAsk
import com.valsalia.core.models.AssistantChunk
import com.valsalia.core.models.DeviceLogEntry
import java.time.Instant
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class CentralClient(
    val baseURL: HttpUrl,
    private val http: OkHttpClient,
    val road: CentralRoad,
) {
    companion object {
        /**
         * Read once per request, when its failure origin is built; a null hook or a null result
         * both leave that field null.
         */
        @Volatile
        var roadAtDeparture: (() -> String?)? = null

        private val served: ServedVersions = ServedVersions()
        /**
         * Each of connect, read and write gets the full 15 seconds separately, not 15 seconds in
         * total.
         */
        private val emailChangeTimeout: Duration = 15.seconds
        private val jsonType = "application/json".toMediaType()
    }

    @Volatile
    private var deviceToken: String? = null

    /**
     * Leading slashes are trimmed so addPathSegments adds no empty segment, e.g.
     * "/api/devices/me/log" becomes the base path plus api/devices/me/log.
     */
    private fun endpoint(path: String): HttpUrl.Builder =
        baseURL.newBuilder().addPathSegments(path.trimStart('/'))

    private fun authedRequest(path: String): Request.Builder =
        authedRequest(endpoint(path).build())

    private fun authedRequest(url: HttpUrl): Request.Builder {
        // Unlike postJSON, a missing token fails here before any request is sent.
        val token = deviceToken ?: throw CentralClientError.Unauthorized
        return Request.Builder().url(url).header("Authorization", "Bearer $token")
    }

    private suspend fun postJSON(
        path: String,
        body: ByteArray,
        auth: Boolean,
        timeout: Duration? = null,
    ): Pair<ByteArray, Response> {
        val builder =
            Request.Builder()
                .url(endpoint(path).build())
                .header("Content-Type", "application/json")
                .post(body.toRequestBody(jsonType))
        val token = deviceToken
        // The bearer token is only attached when asked for and when one is held.
        if (auth && token != null) {
            builder.header("Authorization", "Bearer $token")
        }
        return send(builder.build(), timeout = timeout)
    }

    /**
     * The shared client is returned as is unless a timeout or retry change is needed; otherwise a
     * derived copy carries the overrides.
     */
    private fun clientFor(timeout: Duration?, retriesQuietly: Boolean = true): OkHttpClient {
        val addTimeout = timeout != null
        // Only switched off when the base client would otherwise retry, so no copy is built
        // needlessly.
        val suppressRetry = !retriesQuietly && http.retryOnConnectionFailure
        if (!addTimeout && !suppressRetry) return http
        val b = http.newBuilder()
        if (timeout != null) b.connectTimeout(timeout).readTimeout(timeout).writeTimeout(timeout)
        if (suppressRetry) b.retryOnConnectionFailure(false)
        return b.build()
    }

    private suspend fun send(
        req: Request,
        alsoAccepting: Set<Int> = emptySet(),
        timeout: Duration? = null,
    ): Pair<ByteArray, Response> {
        // The origin records the moment of sending, taken before the await.
        val attempted = stamped(req)
        val origin = WireFailureOrigin(
            baseURL,
            Instant.now(),
            road,
            roadAtDeparture?.invoke(),
        )
        // Only GET and HEAD may be retried quietly on a connection failure.
        val call = clientFor(timeout, retriesQuietly = attempted.method == "GET" || attempted.method == "HEAD").newCall(attempted)
        CentralAddressWitness.forRequest(attempted)?.let { witness -> call.addEventListener(witness) }
        var lastData: ByteArray
        lateinit var last: Response
        try {
            last = call.awaitResponse()
            // The body is read inside the try, so a failure mid-body is classified like a failure
            // to connect.
            lastData = last.readAllAndClose(call)
        } catch (top: Exception) {
            // Any transport failure is classified against the origin captured at send time.
            throw failure(top, call, origin, !coroutineContext.isActive)
        }
        // The round trip finished, whatever its status.
        reportAnswer(origin)
        // Served versions are recorded before the status check, so a refused answer still updates
        // them.
        last.header("X-ValsaLia-Split-Version")?.let { served.setSplit(it) }
        last.header("X-ValsaLia-Targets-Version")?.let { served.setTargets(it) }
        val status = last.code
        // Statuses in alsoAccepting count as success, e.g. passing 404 returns that body instead
        // of throwing.
        if (status !in 200..299 && status !in alsoAccepting) {
            throw refusal(status, lastData)
        }
        return lastData to last
    }

    private suspend fun putJSON(path: String, body: JsonObject) {
        val json = bytes(body)
        val req =
            authedRequest(path)
                .header("Content-Type", "application/json")
                .put(json.toRequestBody(jsonType))
                .build()
        send(req)
    }

    suspend fun sendLog(entry: DeviceLogEntry) {
        postJSON(
            "/api/devices/me/log",
            coreJson.encodeToString(DeviceLogEntry.serializer(), entry).encodeToByteArray(),
            auth = true,
        )
    }

    suspend fun deleteAccount() {
        send(authedRequest("/api/devices/me/account").delete(null).build())
    }

    suspend fun changeName(name: String) {
        postJSON(
            "/api/devices/me/name",
            bytes(buildJsonObject { put("name", name) }),
            auth = true,
        )
    }

    suspend fun changePassword(old: String, new: String) {
        postJSON(
            "/api/devices/me/password",
            bytes(buildJsonObject { put("old_password", old); put("new_password", new) }),
            auth = true,
        )
    }

    suspend fun changeEmail(to: String, currentPassword: String) {
        postJSON(
            "/api/devices/me/email",
            bytes(buildJsonObject { put("new_email", to); put("current_password", currentPassword) }),
            auth = true,
            timeout = emailChangeTimeout,
        )
    }

    /** Cancels the pending address change. */
    suspend fun cancelEmailChange() {
        postJSON(
            "/api/devices/me/email/cancel",
            ByteArray(0),
            auth = true,
        )
    }

    /**
     * The assistant — `POST /api/devices/me/assistant`, a bearer-gated event stream.
     * A non-2xx answer becomes the usual refusal.
     */
    fun assistantBriefStream(ask: AssistantAsk): Flow<AssistantChunk> = flow {
        // Built inside the flow, so a missing token throws only when the flow is collected.
        val request =
            authedRequest("/api/devices/me/assistant")
                .header("Content-Type", "application/json")
                .header("Accept", "text/event-stream")
                .post(ask.json().encodeToByteArray().toRequestBody(jsonType))
                .build()
        val attempted = stamped(request)
        val origin = WireFailureOrigin(
            baseURL,
            Instant.now(),
            road,
            roadAtDeparture?.invoke(),
        )
        // This POST is never replayed on a connection failure, and it uses the assistant timeout
        // for connect, read and write.
        val call = clientFor(assistantTimeout, retriesQuietly = false).newCall(attempted)
        CentralAddressWitness.forRequest(attempted)?.let { witness -> call.addEventListener(witness) }
        val response = try {
            call.awaitResponse()
        } catch (top: Exception) {
            throw failure(top, call, origin, !coroutineContext.isActive)
        }
        reportAnswer(origin)
        if (response.code in 200..299) {
            coroutineScope {
                response.body.source().use { source ->
                    while (true) {
                        // A null line means the stream ended; use closes the source either way.
                        val line = source.readUtf8Line() ?: break
                        // Each server-sent `data:` line carries one chunk.
                        if (!line.startsWith("data:")) continue
                        // A payload that fails to decode ends the flow with that exception, and
                        // chunks emitted before it stay delivered.
                        emit(coreJson.decodeFromString(AssistantChunk.serializer(), line.removePrefix("data:").trim()))
                    }
                }
            }
            return@flow
        }
        // The error body is read and closed before the refusal is raised.
        throw refusal(response.code, response.readAllAndClose(call))
    }
}
