package com.valsalia.core.models

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A pass over a set of nodes.
 */
@Serializable
data class NodeCarrySweep(
    @Serializable(with = Iso8601Instant::class)
    val startedAt: Instant,
    val rows: List<NodeCarryRow>,
    val network: String? = null,
    val asn: Long? = null,
    val reason: String? = null,
    val width: Long? = null,
    val heavyWidth: Long? = null,
) {

    /** Sum of every row's received bytes. */
    val bytesReceived: Long get() = rows.sumOf { it.bytesReceived }

    /** A copy stamped with what triggered the sweep. */
    fun stamping(reason: String): NodeCarrySweep = copy(reason = reason)

    /**
     * A copy with [partial]'s rows overwritten in place; the first
     * partial row per server wins.
     */
    fun writing(partial: NodeCarrySweep): NodeCarrySweep {
        // On its own, associateBy keeps the last row per key, so distinctBy runs first to make the
        // first partial row per server win.
        val incoming = partial.rows.distinctBy { it.serverID }.associateBy { it.serverID }
        // Existing rows keep their order and position, and rows with no partial match stay as they
        // are.
        val merged = rows.map { incoming[it.serverID] ?: it }
        // Partial rows for servers not yet present are appended.
        return copy(rows = merged + incoming.values.filter { p -> rows.none { it.serverID == p.serverID } })
    }

    /**
     * Replaces every unsettled step of every unsettled row with [result].
     */
    fun settlingLeftovers(result: NodeCarryStepResult): NodeCarrySweep = copy(
        rows = rows.map { row ->
            if (row.isSettled) row else row.copy(
                steps = row.steps.mapValues { (_, value) -> if (value.isSettled) value else result },
            )
        },
    )
}
