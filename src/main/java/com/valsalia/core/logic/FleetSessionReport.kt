/*
 * Holds a serializable snapshot of one fleet node's session and offers two checks on it.
 * saysTheSame lets a caller tell whether a newer report changes anything beyond its timestamp.
 * standsFor decides whether the report still vouches for a live, carrying connection at a given
 * moment, using the shared freshFor window.
 */
package com.valsalia.core.logic

import com.valsalia.core.models.Iso8601Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.time.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds

/**
 * A session report for one fleet node: its phase, row, endpoint and whether it
 * currently carries traffic.
 */
@Serializable
data class FleetSessionReport(
    val serverID: Long,
    val node: String,
    val phase: Phase,
    val row: Int?,
    val rows: Int,
    val protocolName: String?,
    val endpoint: String?,
    val attempt: Int,
    val face: String?,
    @Serializable(with = Iso8601Instant::class) val carriedSince: Instant?,
    @Serializable(with = Iso8601Instant::class) val checkedAt: Instant?,
    val carries: Boolean?,
    val progress: Double?,
    @Serializable(with = Iso8601Instant::class) val updatedAt: Instant,
    val session: Int? = null,
    val driver: Int? = null,
) {
    /**
     * Compares every field except the `updatedAt` stamp.
     */
    fun saysTheSame(other: FleetSessionReport?) = other != null &&
        serverID == other.serverID && node == other.node &&
        phase == other.phase && row == other.row && rows == other.rows &&
        protocolName == other.protocolName && endpoint == other.endpoint &&
        attempt == other.attempt && face == other.face &&
        carriedSince == other.carriedSince && checkedAt == other.checkedAt &&
        carries == other.carries && progress == other.progress &&
        session == other.session && driver == other.driver

    /**
     * True when the report is connected, carrying, and was checked no longer
     * than [freshFor] before [now].
     */
    fun standsFor(now: Instant): Boolean {
        // A report that was never checked cannot vouch for anything, whatever its phase.
        val checkedAt = checkedAt ?: return false
        if (phase != Phase.Connected || carries != true) return false
        val elapsed = java.time.Duration.between(checkedAt, now)
        // java.time.Duration keeps a possibly negative seconds count plus a nano part from 0 to
        // 999,999,999, so both are added. For example, -1.5 s is stored as -2 s and 500,000,000
        // ns, which gives -1.5 s here.
        val age = elapsed.seconds.seconds + elapsed.nano.nanoseconds
        // A check stamped after now gives a negative age and fails. The upper bound is exclusive:
        // a report checked 299.9 s before now passes, but one checked exactly 300 s before fails.
        return age >= Duration.ZERO && age < freshFor
    }

    /**
     * Each phase is written and read under its lower camel-case serial name.
     */
    @Serializable
    enum class Phase {
        @SerialName("idle") Idle,
        @SerialName("connecting") Connecting,
        @SerialName("testing") Testing,
        @SerialName("connected") Connected,
        @SerialName("reconnecting") Reconnecting,
        @SerialName("waitingForNetwork") WaitingForNetwork,
        @SerialName("notAnswering") NotAnswering,
        @SerialName("failed") Failed,
    }

    companion object {
        /**
         * One window shared by every report's standsFor check.
         */
        val freshFor = 300.seconds
    }
}
