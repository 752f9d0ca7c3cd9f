package com.valsalia.android.ui.measure

import com.valsalia.android.tunnel.TunnelState
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.FleetSessionReport

/** What one tunnel session is, reduced to the facts the finding reads.
 * Built from [TunnelState.Connected]; null from any other state. Two
 * sessions are equal when their [key]s are. */
class TunnelSession(
    /** Target word, connect moment, engine, road, routing and home exit, joined by '|'. */
    val key: String,
    val serverID: Long?,
    val engine: String?,
    val road: String?,
    val routing: RussianRouting,
    val homeExit: Boolean = false,
    /** Whether the fleet round is still in one of the [CHECKING] phases. */
    val checking: Boolean = false,
    /** The fleet round's moment, or 0 without a fleet. */
    val carriedAt: Long = 0L,
) {
    /** Why the chosen exit cannot be measured, or null when it can:
     * home carrying only itself. */
    val notMeasured: NotMeasured?
        get() =
            if ((serverID != null && engine != "home") || homeExit) null else NotMeasured.HomeCarriesOnlyItself

    /**
     * Equality looks at the key alone, so serverID, checking and carriedAt never tell two sessions
     * apart; a fleet phase change on the same connection is still the same session.
     */
    override fun equals(other: Any?): Boolean = other is TunnelSession && other.key == key

    /**
     * Hashes the same key that equals compares, so sets and maps agree with equality.
     */
    override fun hashCode(): Int = key.hashCode()

    /**
     * Prints only whether a fleet is present, not the serverID itself.
     */
    override fun toString(): String =
        "TunnelSession(fleet=${serverID != null}, engine=$engine, road=$road, routing=$routing, homeExit=$homeExit, checking=$checking)"

    companion object {
        /** The fleet phases during which the round has not closed. */
        private val CHECKING =
            setOf(
                FleetSessionReport.Phase.Connecting,
                FleetSessionReport.Phase.Testing,
                FleetSessionReport.Phase.Reconnecting,
            )

        fun of(state: TunnelState): TunnelSession? {
            // Any state other than Connected has no session.
            val connected = state as? TunnelState.Connected ?: return null
            // A missing home reads as homeExit false, a missing fleet gives checking false (a null
            // phase is not in CHECKING), and carriedAt falls back to 0.
            return TunnelSession(
                key = "${connected.target.word}|${connected.since}|${connected.engine}|${connected.road}|${connected.russianRouting}|${connected.home?.exit == true}",
                serverID = connected.serverID,
                engine = connected.engine,
                road = connected.road,
                routing = connected.russianRouting,
                homeExit = connected.home?.exit == true,
                checking = connected.fleet?.phase in CHECKING,
                carriedAt = connected.fleet?.carriedAt ?: 0L,
            )
        }
    }
}
