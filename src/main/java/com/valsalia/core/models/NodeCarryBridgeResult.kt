package com.valsalia.core.models

import com.valsalia.core.coreJson
import com.valsalia.core.prefixCodePoints
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NodeCarryBridgeResult(
    val outcome: String,
    val word: String? = null,
    val bytes: Long? = null,
    val ms: Long? = null,
    val kbps: Long? = null,
    val err: String? = null,
    val ours: Boolean? = null,
    val code: Long? = null,
    val cert: String? = null,
    val mtu: Long? = null,
    @SerialName("first_byte_ms") val firstByteMs: Long? = null,
    @SerialName("last_byte_ms") val lastByteMs: Long? = null,
) {
    /** Turns the bridge's answer into a step result; [wanted] stands in for the byte count when the bridge sent none. */
    fun step(wanted: Long? = null): NodeCarryStepResult {
        // An absent err becomes empty, which lets the ifEmpty defaults below supply a reason.
        val reason = err ?: ""
        // The ours flag is checked before outcome, so even an "ok" answer marked ours is reported
        // as ours, not as a measurement.
        if (ours == true) return NodeCarryStepResult.ours(word ?: "ours", reason.ifEmpty { "this device could not measure it" })
        return when (outcome) {
            "ok" -> NodeCarryStepResult.ok(ms ?: 0, bytes ?: wanted, wanted, kbps, reason, mtu, firstByteMs, lastByteMs)
            "unreached" -> NodeCarryStepResult.notMeasured(word ?: "—", reason)
            else -> when {
                // Only outcomes other than "ok" and "unreached" reach this check, so a cancelled
                // measurement becomes Skipped rather than failed, keeping whatever timings and
                // bytes it reported.
                word == cancelledWord -> NodeCarryStepResult(
                    NodeCarryState.Skipped, ms, bytes, wanted, kbps, null, reason.ifEmpty { "the sweep stopped asking" }, mtu, firstByteMs, lastByteMs,
                )
                else -> NodeCarryStepResult.failed(word ?: outcome, bytes, wanted, ms, reason, mtu, firstByteMs, lastByteMs)
            }
        }
    }

    @Serializable
    data class Session(val handshake: NodeCarryBridgeResult, val carry: NodeCarryBridgeResult)

    companion object {
        /** The word the bridge sends for a measurement it abandoned. */
        const val cancelledWord: String = "cancelled"

        /** The bridge answered nothing at all. */
        const val silentDetail: String =
            "the bridge answered nothing — the process that runs the probes did not answer"

        /** How long a step must wait for a thread before the queue is named as the cause. */
        val queueWorthBlaming: Duration = 1.toDuration(DurationUnit.SECONDS)

        /** A skipped step that waited long enough for a thread is reported as held up by the queue. */
        fun queued(step: NodeCarryStepResult, waited: Duration): NodeCarryStepResult =
            if (step.state == NodeCarryState.Skipped && waited >= queueWorthBlaming) {
                // Rounds to one decimal with half-even, so 1.25 seconds prints as "1.2";
                // toPlainString keeps it out of exponent notation.
                val seconds = BigDecimal(waited.toDouble(DurationUnit.SECONDS)).setScale(1, RoundingMode.HALF_EVEN).toPlainString()
                NodeCarryStepResult.ours(
                    "queued",
                    "waited ${seconds}s for a thread before it could start, and the sweep stopped asking before it could measure",
                )
            } else {
                step
            }

        fun decode(json: String): NodeCarryBridgeResult? =
            try {
                // kotlinx.serialization's decoding errors extend IllegalArgumentException, so
                // malformed or mismatched JSON yields null instead of throwing.
                coreJson.decodeFromString(serializer(), json)
            } catch (_: IllegalArgumentException) {
                null
            }

        fun decodeSession(json: String): Session? =
            try {
                coreJson.decodeFromString(Session.serializer(), json)
            } catch (_: IllegalArgumentException) {
                null
            }

        /** A bridge answer this build cannot read, named — nothing is dressed up as something that happened upstream. */
        fun unreadable(json: String): NodeCarryStepResult =
            if (json.isEmpty()) {
                // An empty answer is reported as silence rather than as unreadable text.
                NodeCarryStepResult.ours("bridge", silentDetail)
            } else {
                // Only a short prefix of the answer is echoed into the detail.
                NodeCarryStepResult.ours("bridge", "the bridge answered something this build cannot read: ${json.prefixCodePoints(120)}")
            }
    }
}
