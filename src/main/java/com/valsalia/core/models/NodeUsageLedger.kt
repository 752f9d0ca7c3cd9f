package com.valsalia.core.models

import java.time.Instant
import kotlin.time.Duration
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Per-node tunnel-uptime ledger, keyed by server id.
 */
@Serializable
data class NodeUsageLedger(
    @Required
    val byServer: Map<Long, NodeUsage> = emptyMap(),
    /**
     * The resume watermark for the live session: how far it has already been credited.
     * `null` whenever no session is in progress.
     */
    @Serializable(with = Iso8601Instant::class)
    val creditedUntil: Instant? = null,
) {
    /**
     * Records a node becoming active: bumps that server's connect count and stamps
     * [NodeUsage.lastConnectedAt].
     */
    fun beginSession(on: Long, at: Instant): NodeUsageLedger {
        val current = byServer[on] ?: NodeUsage()
        // The connect count rises even if no seconds are ever credited, so an entry can hold zero
        // seconds; secondsByServer leaves those out.
        val next = current.copy(sessions = current.sessions + 1, lastConnectedAt = at)
        // Map plus replaces the old entry; creditedUntil carries over unchanged.
        return copy(byServer = byServer + (on to next))
    }

    /**
     * Credits measured seconds to a server. Zero/negative deltas are ignored.
     */
    fun credit(serverID: Long, seconds: Duration): NodeUsageLedger {
        // Skipping non-positive deltas means a server's total never decreases, and no entry is
        // created for a server that earned nothing.
        if (seconds <= Duration.ZERO) return this
        val current = byServer[serverID] ?: NodeUsage()
        val next = current.copy(seconds = current.seconds + seconds)
        return copy(byServer = byServer + (serverID to next))
    }

    /**
     * Unknown servers read as zero, not null.
     */
    fun seconds(serverID: Long): Duration = byServer[serverID]?.seconds ?: Duration.ZERO

    /** Per-node measured seconds for exactly the servers that have any. */
    val secondsByServer: Map<Long, Duration>
        get() = byServer.entries
            .mapNotNull { (id, usage) -> usage.seconds.takeIf { it > Duration.ZERO }?.let { id to it } }
            .toMap()
}
