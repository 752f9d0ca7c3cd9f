/*
 * SpeedTestRun holds one speed-test measurement together with the network and transport context it
 * ran under. It is written out only through the nested Serializer, which copies each run into the
 * private Surface class and lets that class's generated serializer produce the snake_case wire
 * shape. The latency summaries and origin are spread into separate fields, stop reasons become
 * their raw strings, and seenAddress has no wire field at all. Decoding always fails, so the type
 * can be encoded but never read back.
 */
package com.valsalia.core.models

import com.valsalia.core.logic.LatencySummary
import com.valsalia.core.logic.SpeedStop
import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** The measurement with its transport context. */
@Serializable(with = SpeedTestRun.Serializer::class)
data class SpeedTestRun(
    val runID: String,
    val serverID: Long,
    val inTunnel: Boolean,
    val transportProtocol: String,
    val viaRelay: Boolean,
    val networkType: String,
    val downBps: Long,
    val upBps: Long,
    val downBytes: Long,
    val upBytes: Long,
    val downStop: SpeedStop,
    val upStop: SpeedStop,
    val idle: LatencySummary,
    val down: LatencySummary,
    val up: LatencySummary,
    /** The server's report of the address it saw. Redacted in toString and never encoded. */
    val seenAddress: String?,
    val origin: PhoneOrigin?,
    val measuredAt: Instant,
) {
    /**
     * This replaces the data-class toString so that seenAddress is passed through redacted while
     * every other property prints as-is; a new constructor property must be added here by hand or
     * it will not show up in logs.
     */
    override fun toString(): String =
        "SpeedTestRun(runID=$runID, serverID=$serverID, inTunnel=$inTunnel, " +
            "transportProtocol=$transportProtocol, viaRelay=$viaRelay, networkType=$networkType, " +
            "downBps=$downBps, upBps=$upBps, downBytes=$downBytes, upBytes=$upBytes, " +
            "downStop=$downStop, upStop=$upStop, idle=$idle, down=$down, up=$up, " +
            "seenAddress=${redacted(seenAddress)}, origin=$origin, measuredAt=$measuredAt)"

    /**
     * Mirrors the Swift encode-only conformance: encodes with snake_case keys, flattens the
     * latency summaries and the origin, and always writes loss_pct as 0.0.
     */
    object Serializer : KSerializer<SpeedTestRun> {
        /**
         * The descriptor comes from Surface, so any format that inspects the schema sees the
         * flattened snake_case fields rather than SpeedTestRun's own properties.
         */
        override val descriptor: SerialDescriptor = Surface.serializer().descriptor
        /**
         * Encoding first builds a Surface from the run and then hands it to Surface's serializer,
         * so the wire layout is defined in one place.
         */
        override fun serialize(encoder: Encoder, value: SpeedTestRun) {
            // seenAddress is deliberately not mapped. When origin is null, country, asn and
            // as_name are all null, which equals their defaults; under Json's default settings
            // those three keys are then left out. lossPct has no default, so it is always written.
            val wire = Surface(
                runID = value.runID,
                serverID = value.serverID,
                inTunnel = value.inTunnel,
                transportProtocol = value.transportProtocol,
                viaRelay = value.viaRelay,
                networkType = value.networkType,
                downBps = value.downBps,
                upBps = value.upBps,
                downBytes = value.downBytes,
                upBytes = value.upBytes,
                downStop = value.downStop.rawValue,
                upStop = value.upStop.rawValue,
                idleMs = value.idle.medianMs,
                idleJitterMs = value.idle.jitterMs,
                downMs = value.down.medianMs,
                downJitterMs = value.down.jitterMs,
                upMs = value.up.medianMs,
                upJitterMs = value.up.jitterMs,
                lossPct = 0.0,
                country = value.origin?.country,
                asn = value.origin?.asn,
                asName = value.origin?.asName,
                measuredAt = value.measuredAt,
            )
            // Field names and order on the wire follow Surface's declaration, not SpeedTestRun's.
            encoder.encodeSerializableValue(Surface.serializer(), wire)
        }

        // Encode-only, matching the Swift Encodable-only conformance.
        override fun deserialize(decoder: Decoder): SpeedTestRun =
            throw SerializationException("SpeedTestRun is encode-only, matching Swift's Encodable-only conformance")

        /**
         * A field missing here cannot be encoded, so a new SpeedTestRun property reaches the wire
         * only if it is added to both Surface and the mapping above. measuredAt needs
         * Iso8601Instant because kotlinx.serialization has no built-in serializer for
         * java.time.Instant.
         */
        @Serializable
        private data class Surface(
            @SerialName("run_id") val runID: String,
            @SerialName("server_id") val serverID: Long,
            @SerialName("in_tunnel") val inTunnel: Boolean,
            @SerialName("transport_protocol") val transportProtocol: String,
            @SerialName("via_relay") val viaRelay: Boolean,
            @SerialName("network_type") val networkType: String,
            @SerialName("down_bps") val downBps: Long,
            @SerialName("up_bps") val upBps: Long,
            @SerialName("down_bytes") val downBytes: Long,
            @SerialName("up_bytes") val upBytes: Long,
            @SerialName("down_stop") val downStop: String,
            @SerialName("up_stop") val upStop: String,
            @SerialName("idle_ms") val idleMs: Int,
            @SerialName("idle_jitter_ms") val idleJitterMs: Int,
            @SerialName("down_ms") val downMs: Int,
            @SerialName("down_jitter_ms") val downJitterMs: Int,
            @SerialName("up_ms") val upMs: Int,
            @SerialName("up_jitter_ms") val upJitterMs: Int,
            @SerialName("loss_pct") val lossPct: Double,
            @SerialName("country") val country: String? = null,
            @SerialName("asn") val asn: Long? = null,
            @SerialName("as_name") val asName: String? = null,
            @SerialName("measured_at") @Serializable(with = Iso8601Instant::class) val measuredAt: Instant,
        )
    }
}
