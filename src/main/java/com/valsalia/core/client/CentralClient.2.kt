package com.valsalia.core.client

import com.valsalia.core.config.SplitRoutes
import com.valsalia.core.coreJson
import com.valsalia.core.models.OperatorPicture
import com.valsalia.core.models.PhoneOrigin
import com.valsalia.core.models.ResourceResult
import com.valsalia.core.models.ResourceTarget
import com.valsalia.core.models.Server
import com.valsalia.core.prefixCodePoints
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.coroutineContext

/**
 * Typed HTTP client for the central server's device endpoints.
 */
class CentralClient {
    // ---- Checks -----------------------------------------------------------------------

    /**
     * Resources due for checking on [serverID]. A non-null [country] is passed on as a query
     * filter.
     */
    suspend fun checkTargets(
        serverID: Long,
        country: String?,
    ): List<ResourceTarget> {
        val builder =
            endpoint("/api/devices/me/check-targets")
                .addQueryParameter("server_id", serverID.toString())
        // With a null country no filter is sent and every due target comes back.
        if (country != null) builder.addQueryParameter("country", country)
        val request = authedRequest(builder.build()).get().build()
        val (bytes, _) = send(request)
        val wrapper =
            try {
                // Decoding errors arrive as RuntimeException subclasses and are rethrown labelled
                // with the expected type.
                coreJson.decodeFromString<TargetsWrapper>(bytes.decodeToString())
            } catch (e: RuntimeException) {
                throw decodingFailure("TargetsWrapper", e)
            }
        return wrapper.targets
    }

    /**
     * The operator picture for [country] and carrier [asn]. Non-empty [servers] are sent
     * comma-joined; [min] and [days] are sent only when set.
     */
    suspend fun operatorPicture(
        country: String,
        asn: Long,
        servers: List<Long> = emptyList(),
        min: Double? = null,
        days: Int? = null,
    ): OperatorPicture {
        val builder =
            endpoint("/api/devices/me/operator")
                .addQueryParameter("country", country)
                .addQueryParameter("asn", asn.toString())
        if (servers.isNotEmpty()) {
            // For servers [3, 17] this sends servers=3,17.
            builder.addQueryParameter("servers", servers.joinToString(",") { it.toString() })
        }
        if (min != null) builder.addQueryParameter("min", min.toString())
        if (days != null) builder.addQueryParameter("days", days.toString())
        val request = authedRequest(builder.build()).get().build()
        val (bytes, _) = send(request)
        return try {
            coreJson.decodeFromString<OperatorPicture>(bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("OperatorPicture", e)
        }
    }

    // ---- Split routes -----------------------------------------------------------------

    /**
     * The split-routes configuration for this device.
     *
     * A non-empty [knownVersion] that is a valid header value is sent as `If-None-Match`; when the
     * central answers 304, nothing changed and `null` comes back.
     */
    suspend fun splitRoutes(knownVersion: String?): SplitRoutes? {
        val builder = authedRequest("/api/devices/me/split-routes").get()
        if (knownVersion != null && knownVersion.isNotEmpty() && isHeaderValue(knownVersion)) {
            // The version goes out as a quoted entity tag. A value that is empty or fails
            // isHeaderValue is left out, so the request is unconditional and always gets a full
            // body.
            builder.header("If-None-Match", "\"$knownVersion\"")
        }
        // 304 is listed as acceptable so send returns it instead of failing; any other non-success
        // status still fails there.
        val (bytes, response) = send(builder.build(), acceptable = setOf(304))
        if (response.code == 304) return null
        return try {
            coreJson.decodeFromString<SplitRoutes>(bytes.decodeToString())
        } catch (e: RuntimeException) {
            throw decodingFailure("SplitRoutes", e)
        }
    }

    // ---- Node probes ------------------------------------------------------------------

    /**
     * Posts the node probe [payload] and reports the outcome as a [ReportOutcome]: a refusal
     * carries the status code and the start of the body; any other failure is
     * [ReportOutcome.NotReached].
     */
    suspend fun reportNodeProbes(payload: JsonObject): ReportOutcome =
        try {
            val (bytes, response) = postJSON("/api/devices/me/node-probes", payload.bytes(), allowRedirect = true)
            // Number of results sent, or 0 when any entry is not an object.
            val accepted =
                (payload["results"] as? JsonArray)
                    ?.takeIf { it.all { element -> element is JsonObject } }?.size ?: 0
            // The receipt is read against the count of results actually sent.
            receipt(bytes, response.code, accepted)
        } catch (e: CentralClientError.Server) {
            // These two catches must stay above the generic one, which would otherwise turn
            // refusals into NotReached. Only the first 240 code points of the body are kept.
            ReportOutcome.Refused(e.statusCode, e.body.prefixCodePoints(240))
        } catch (e: CentralClientError.Unauthorized) {
            ReportOutcome.Refused(401, "unauthorized")
        } catch (e: Exception) {
            // The generic catch also traps CancellationException; this rethrows it when the
            // coroutine was cancelled, so cancellation is never reported as NotReached.
            coroutineContext.ensureActive()
            ReportOutcome.NotReached
        }

    // ---- Servers ----------------------------------------------------------------------

    /** Servers this device is paired to. */
    suspend fun myServers(): List<Server> {
        val request = authedRequest("/api/devices/me/servers").get().build()
        val (bytes, _) = send(request)
        return try {
            coreJson.decodeFromString<List<Server>>(bytes.decodeToString())
        } catch (e: RuntimeException) {
            // The label here is just "List"; the element type is not named.
            throw decodingFailure(List::class.java.simpleName, e)
        }
    }

    /**
     * Posts the sweep's [results], tagged with the phone's [origin] and [transportProtocol] when
     * known.
     */
    suspend fun reportChecks(
        sweepID: String,
        results: List<ResourceResult>,
        origin: PhoneOrigin? = null,
        transportProtocol: String? = null,
    ) {
        val report =
            ChecksReport(
                sweepId = sweepID,
                results = results,
                phoneCountry = origin?.country,
                phoneAsn = origin?.asn,
                phoneAsName = origin?.asName,
                transportProtocol = transportProtocol,
            )
        val payload = coreJson.encodeToString(ChecksReport.serializer(), report).encodeToByteArray()
        postJSON("/api/devices/me/checks", payload, allowRedirect = true)
    }
}
