/*
 * Serializable head record of a recording journal, keeping times as Double epoch values and
 * converting one to Instant on read.
 */
package com.valsalia.core.models

import com.valsalia.core.logic.instantOfEpoch
import java.time.Instant
import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecordingJournalHead(
    val format: Long,
    @SerialName("startedAt") val startedAtEpoch: Double,
    val engine: TrafficEngine,
    val dropped: Long,
    @SerialName("flushedAt") val flushedAtEpoch: Double,
    // Wall-clock time the capture stopped; 0 when not set.
    @Required @SerialName("captureStoppedAt") val captureStoppedAtEpoch: Double = 0.0,
    // Capture-quality counters.
    @Required val udp53Sessions: Long = 0,
    @Required val dnsAnswersSeen: Long = 0,
    @Required val dnsAnswersParsed: Long = 0
) {
    /**
     * Values of zero or below mean unset and yield null.
     */
    val captureStoppedAt: Instant?
        get() = if (captureStoppedAtEpoch > 0) instantOfEpoch(captureStoppedAtEpoch) else null
}
