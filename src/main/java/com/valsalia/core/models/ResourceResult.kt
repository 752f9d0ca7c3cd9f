/*
 * Carries one probe result for a server and target pair: success flag, phase, per-step millisecond
 * timings, status code, resolved IP, detail text and the measurement time. It is serialized with
 * kotlinx.serialization, and its toString masks the resolved IP so logs do not show it in full.
 */
package com.valsalia.core.models

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with SerialName map to snake_case keys. measuredAt is encoded through the
 * Iso8601Instant serializer instead of the default.
 */
@Serializable
data class ResourceResult(
    @SerialName("server_id") val serverID: Long,
    @SerialName("target_id") val targetID: Long,
    val ok: Boolean,
    val phase: String,
    @SerialName("dns_ms") val dnsMs: Long,
    @SerialName("tcp_ms") val tcpMs: Long,
    @SerialName("tls_ms") val tlsMs: Long,
    @SerialName("ttfb_ms") val ttfbMs: Long,
    @SerialName("status_code") val statusCode: Long,
    @SerialName("resolved_ip") val resolvedIP: String,
    val detail: String,
    @SerialName("measured_at")
    @Serializable(with = Iso8601Instant::class)
    val measuredAt: Instant
) {
    /**
     * Overrides the data class default so resolvedIP is never printed raw. All other fields appear
     * as-is, in declaration order.
     */
    override fun toString(): String = buildString {
        append("ResourceResult(")
        append("serverID=$serverID, ")
        append("targetID=$targetID, ")
        append("ok=$ok, ")
        append("phase=$phase, ")
        append("dnsMs=$dnsMs, ")
        append("tcpMs=$tcpMs, ")
        append("tlsMs=$tlsMs, ")
        append("ttfbMs=$ttfbMs, ")
        append("statusCode=$statusCode, ")
        // An empty IP prints as empty. A non-empty IP goes through redacted().
        append("resolvedIP=${if (resolvedIP.isEmpty()) "" else resolvedIP.redacted()}, ")
        append("detail=$detail, ")
        append("measuredAt=$measuredAt")
        append(")")
    }
}
