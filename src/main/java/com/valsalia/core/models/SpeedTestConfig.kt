/*
 * Holds the speed test settings, decoded from snake_case JSON keys with kotlinx.serialization.
 * clamped() bounds only timing, byte and stream values; URLs, run counts, interval and sharing
 * pass through unchanged. The floor is bounded by the already-clamped phase length, so
 * phaseSeconds 40 with floorSeconds 50 becomes 30 and 30. byteCeiling is capped by the shared
 * SpeedTestLimits value.
 */
package com.valsalia.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Run configuration for the download/upload speed test. */
@Serializable
data class SpeedTestConfig(
    @SerialName("byte_ceiling") val byteCeiling: Long,
    @SerialName("phase_seconds") val phaseSeconds: Long,
    @SerialName("ramp_seconds") val rampSeconds: Long,
    @SerialName("floor_seconds") val floorSeconds: Long,
    val streams: Long,
    @SerialName("down_url") val downURL: String,
    @SerialName("up_url") val upURL: String,
    @SerialName("trace_url") val traceURL: String,
    @SerialName("daily_runs") val dailyRuns: Long,
    @SerialName("min_interval_seconds") val minIntervalSeconds: Long,
    val sharing: Boolean,
) {
    /** Returns a copy with the timing, byte and stream values forced into their allowed ranges. */
    fun clamped(): SpeedTestConfig = copy(
        phaseSeconds = phaseSeconds.coerceIn(1, 30),
        byteCeiling = byteCeiling.coerceIn(0, SpeedTestLimits.maxSpeedTestBytes),
        streams = streams.coerceIn(1, 8),
        rampSeconds = rampSeconds.coerceIn(0, 5),
        floorSeconds = floorSeconds.coerceIn(1, phaseSeconds.coerceIn(1, 30)),
    )

    /**
     * Every fallback value already lies within the clamped() ranges, so clamped() returns it
     * unchanged. The byte ceiling equals the shared cap, and the floor of 2 is within the phase of
     * 5.
     */
    companion object {
        /** Built-in fallback configuration. */
        val fallback = SpeedTestConfig(
            byteCeiling = 150L * 1024 * 1024,  // 157_286_400
            phaseSeconds = 5,
            rampSeconds = 1,
            floorSeconds = 2,
            streams = 4,
            downURL = "https://speed.cloudflare.com/__down",
            upURL = "https://speed.cloudflare.com/__up",
            traceURL = "https://speed.cloudflare.com/cdn-cgi/trace",
            dailyRuns = 6,
            minIntervalSeconds = 120,
            sharing = true,
        )
    }
}
