package com.valsalia.core.client

import com.valsalia.core.coreJson
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.Call
import okhttp3.Request
import java.io.IOException
import java.nio.charset.CharacterCodingException
import kotlin.time.Duration

class CentralClient {
    /** Fixed `Host` header for every request; `null` keeps the URL's host. */
    @Volatile private var hostHeader: String? = null

    /**
     * Client identity stamped on every request this client makes. Read per request, not at
     * construction; empty means no version header is sent.
     */
    @Volatile private var clientVersion: String = ""

    /**
     * The acknowledged proxy credential, replayed on every request this client sends. Read per
     * request; when it is empty no header is sent.
     */
    @Volatile private var acknowledgedProxyCredential: () -> String = { "" }

    /** Whether transport failures are passed to [wireFailureObserver]. */
    @Volatile private var reportsWireFailures: Boolean = false

    /** Stamps the client version, the acknowledged proxy credential and the pinned `Host`, each
     * only when the caller did not set that header itself. */
    private fun stamped(req: Request): Request {
        val stamped = req.newBuilder()
        // Read once, so the check and the stamp use the same value even if it changes
        // concurrently.
        val clientVersion = clientVersion
        // Values with control or non-ASCII characters are skipped rather than stamped.
        if (req.header("X-ValsaLia-Client-Version") == null &&
            clientVersion.isNotEmpty() &&
            clientVersion.isHeaderValue()
        ) {
            stamped.header("X-ValsaLia-Client-Version", clientVersion)
        }
        if (req.header("X-ValsaLia-Proxy-Credential") == null) {
            // The supplier is called only when the caller has not set this header. It is called
            // again for every request.
            val credential = acknowledgedProxyCredential()
            if (credential.isNotEmpty() && credential.isHeaderValue()) {
                stamped.header("X-ValsaLia-Proxy-Credential", credential)
            }
        }
        val pinned = hostHeader
        // Stamped only when the caller did not override it, so a per-request decision stays the caller's.
        if (pinned != null && pinned.isHeaderValue() && req.header("Host") == null) {
            stamped.header("Host", pinned)
        }
        return stamped.build()
    }

    /**
     * An error body as a typed failure: [CentralClientError.Unauthorized] for a 401 carrying an
     * UNAUTHORIZED (or no readable) envelope, otherwise [CentralClientError.Server] with the
     * envelope's code and message and the raw UTF-8 text.
     */
    private fun refusal(status: Int, data: ByteArray): Exception {
        val envelope = APIErrorEnvelope.parse(data)
        // A 401 with any other known code surfaces the envelope it actually carried.
        if (status == 401) {
            // A 401 whose body has no readable envelope or no known code is still treated as
            // `Unauthorized`.
            val known = envelope?.knownCode ?: APIErrorCode.Unauthorized
            if (known == APIErrorCode.Unauthorized) return CentralClientError.Unauthorized
        }
        return CentralClientError.Server(
            status,
            envelope?.knownCode,
            envelope?.error?.message,
            utf8OrEmpty(data),
        )
    }

    /**
     * Maps a failed call: an abandoned or cancelled call is `Cancelled` (a wire timeout is not
     * treated as cancellation), an `IOException` is reported and becomes `Transport`, and any
     * other exception is returned unchanged.
     */
    private fun failure(
        error: Exception,
        call: Call,
        origin: WireFailureOrigin,
        abandoned: Boolean,
    ): Exception {
        if (abandoned) return CentralClientError.Cancelled()
        // Timeouts are checked first, so a timed-out call stays a `Transport` failure even if the
        // call also counts as cancelled.
        if (!isWireTimeout(error) && DoorProbeFact.isCancellation(error, call)) {
            return CentralClientError.Cancelled()
        }
        // A non-transport throwable is not `Transport` and is not reported as a wire failure.
        if (error !is IOException) return error
        val message = error.toString()
        reportWireFailure(message, WireFailureKind.of(error, call), origin)
        return CentralClientError.Transport(message)
    }

    private fun reportWireFailure(
        message: String,
        kind: WireFailureKind,
        origin: WireFailureOrigin,
    ) {
        // Failures reach the observer only when this client has reporting turned on and an
        // observer is set.
        if (reportsWireFailures) wireFailureObserver?.invoke(message, kind, origin)
    }

    private fun reportAnswer(origin: WireFailureOrigin) {
        answerObserver?.invoke(origin)
    }

    companion object {
        val assistantTimeout: Duration

        @Volatile var wireFailureObserver: ((String, WireFailureKind, WireFailureOrigin) -> Unit)? = null

        @Volatile var answerObserver: ((WireFailureOrigin) -> Unit)? = null

        @Volatile var roadAtDeparture: (() -> String)? = null

        private val served = ServedVersions()

        val intentTimeout: Duration

        internal val emailChangeTimeout: Duration

        private val offsetPattern: Regex

        private val pathPattern: Regex

        fun forgetServedVersions() {
            // Both versions are cleared together, so neither is kept once the other is forgotten.
            served.split = null
            served.targets = null
        }

        /**
         * The outcome of a delivered report: a 204 counts [sent] as landed; otherwise the body's
         * `written` plus `redelivered` counts, and each `refused` entry as "layer: reason".
         */
        internal fun receipt(from: ByteArray, status: Int, sent: Int): ReportOutcome {
            // A 204 carries no body, so everything sent is counted as landed.
            if (status == 204) return ReportOutcome.Delivered(sent.toLong(), emptyList())
            val body = try {
                // Decoding here is lenient: malformed bytes are replaced, and any parse failure is
                // caught as `IllegalArgumentException`.
                coreJson.parseToJsonElement(from.decodeToString()) as? JsonObject
            } catch (e: IllegalArgumentException) {
                null
            } ?: return ReportOutcome.Delivered(0L, emptyList())
            val written = integerOf(body["written"]) ?: 0L
            val redelivered = integerOf(body["redelivered"]) ?: 0L
            // The refused list counts only when every entry is an object.
            val refused = (body["refused"] as? JsonArray)
                ?.takeIf { entries -> entries.all { it is JsonObject } }
                ?: JsonArray(emptyList())
            val reasons = refused.map {
                // The filter above admitted only object entries, so this cast cannot fail. A
                // missing or non-string field shows as "?".
                val entry = it as JsonObject
                val layer = stringOf(entry["layer"]) ?: "?"
                val reason = stringOf(entry["reason"]) ?: "?"
                "$layer: $reason"
            }
            // For example, {"written": 3, "redelivered": 2.0} gives 5 landed.
            return ReportOutcome.Delivered(written + redelivered, reasons)
        }

        @Throws(CentralClientError.Decoding::class)
        internal inline fun <reified T> decode(data: ByteArray): T {
            try {
                return coreJson.decodeFromString<T>(data.decodeToString())
            } catch (e: RuntimeException) {
                throw decodingFailure(T::class.java.simpleName, e)
            }
        }

        /** A decode failure naming the type, the exception class, missing fields, and the offset and
         * path found in the message. */
        internal fun decodingFailure(type: String, error: RuntimeException): CentralClientError.Decoding {
            // A null message becomes empty, so neither the offset nor the path detail is added.
            val message = error.message ?: ""
            val details = mutableListOf(error.javaClass.simpleName)
            (error as? MissingFieldException)?.missingFields?.takeIf { it.isNotEmpty() }?.let {
                details.add("missing " + it.joinToString(", "))
            }
            offsetPattern.find(message)?.let { details.add("at offset ${it.groupValues[1]}") }
            pathPattern.find(message)?.let { details.add("at path ${it.groupValues[1]}") }
            return CentralClientError.Decoding("$type: " + details.joinToString(" "))
        }

        /** True when every character is a tab or printable ASCII. */
        internal fun String.isHeaderValue(): Boolean = all { it == '\t' || it in ' '..'~' }

        /** A non-string JSON number as a whole [Long], or `null`. */
        private fun integerOf(element: JsonElement?): Long? {
            val primitive = element as? JsonPrimitive ?: return null
            if (primitive.isString) return null
            return primitive.longOrNull
                ?: primitive.doubleOrNull
                    ?.takeIf {
                        // Whole-valued doubles are accepted, so 3 and 3.0 both give 3, while 3.5,
                        // out-of-range values and the string "3" give null.
                        it % 1.0 == 0.0 &&
                            it >= Long.MIN_VALUE.toDouble() &&
                            it <= Long.MAX_VALUE.toDouble()
                    }
                    ?.toLong()
        }

        private fun stringOf(element: JsonElement?): String? =
            (element as? JsonPrimitive)?.takeIf { it.isString }?.content

        private fun codeOf(data: ByteArray): String? =
            try {
                decode<CodeResponse>(data).code
            } catch (e: CentralClientError.Decoding) {
                null
            }

        private fun statusOf(data: ByteArray): String? =
            try {
                decode<StatusBody>(data).status
            } catch (e: CentralClientError.Decoding) {
                null
            }

        private fun utf8OrEmpty(data: ByteArray): String =
            try {
                // Strict decoding means a body with invalid UTF-8 gives empty raw text instead of
                // replacement characters.
                data.decodeToString(throwOnInvalidSequence = true)
            } catch (e: CharacterCodingException) {
                ""
            }

        private fun JsonObject.bytes(): ByteArray = toString().encodeToByteArray()
    }

    enum class IntentResult {
        Ready,
        NodeUnavailable,
        StaleList;

        companion object {
            fun read(status: Int, body: ByteArray): IntentResult? =
                when {
                    // A 2xx without status "ready" is unrecognised, not `Ready`.
                    status in 200..299 -> if (statusOf(body) == "ready") Ready else null
                    status == 503 -> if (codeOf(body) == "NODE_UNAVAILABLE") NodeUnavailable else null
                    // A 404 means a stale list only when the body's code is NOT_FOUND; any other
                    // 404 gives null.
                    status == 404 && codeOf(body) == "NOT_FOUND" -> StaleList
                    else -> null
                }
        }
    }

    sealed interface ReportOutcome {
        data class Delivered(val landed: Long, val refused: List<String>) : ReportOutcome

        data object NotReached : ReportOutcome

        data class Refused(val status: Int, val body: String) : ReportOutcome
    }

    private class ServedVersions {
        @Volatile var split: String? = null

        @Volatile var targets: String? = null
    }
}
