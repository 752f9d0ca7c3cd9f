package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.core.logic.InterfaceTable

/**
 * Watches the network a tunnel runs on and calls `bump` on a real change of it.
 *
 * When no watch can be set up, it says so in the log, because the device's sockets
 * are not reopened on a new network.
 */
class AwgNetworkWatch<N : Any>(
    private val watch: ((N) -> Unit, (N) -> Unit, (N, Any, InterfaceTable) -> Unit) -> AutoCloseable?,
    private val bump: () -> Unit,
    private val cannotWatch: String =
        "awg: the network cannot be watched; the device's sockets are not reopened on a new one",
    private val baseline: () -> Unit = {},
    private val lostTracked: () -> Unit = {},
) {
    private var closed = false
    private var filter: NetworkChangeFilter<N>? = null
    private var open: AutoCloseable? = null

    // The last interface table heard for each network. A moved reading on the current
    // road asks `bump` for a rebuild.
    private val links = HashMap<Any, InterfaceTable>()

    /**
     * Start listening while the device is up; stop listening the moment it is not.
     * The readings kept so far are dropped either way.
     */
    fun device(up: Boolean) {
        // The running watch is closed and old readings are dropped before a new one starts, so
        // readings from an earlier run never count as moved.
        open?.close()
        open = null
        filter = null
        links.clear()
        // After close, device(true) only clears state and never listens again.
        if (up && !closed) {
            filter = NetworkChangeFilter()
            listen()
        }
    }

    /**
     * Registers a running watch anew; does nothing when none is running or after `close`.
     */
    fun wake() {
        if (open == null || closed) return
        // The old registration is closed first so it is never left open beside the new one.
        open?.close()
        open = null
        listen()
    }

    private fun listen() {
        val keeper = filter ?: return
        open = watch(
            { network -> when (keeper.seen(network)) {
                NetworkChangeFilter.Seen.CHANGED -> bump()
                NetworkChangeFilter.Seen.FIRST -> baseline()
                NetworkChangeFilter.Seen.SAME -> Unit
            } },
            // A tracked network was lost.
            { network -> if (keeper.lost(network)) lostTracked() },
            { road, network, now ->
                if (roadMoved(keeper, road, network, now)) bump()
            },
        )
        // A null from watch leaves watching false, so wake will not retry it.
        if (open == null) Log.w("ValsaLiaTunnel", cannotWatch)
    }

    /**
     * Keeps the first reading of a network; after that, whether its readings moved,
     * which only counts when `road` is the current one. A moved reading replaces the kept one.
     */
    private fun roadMoved(keeper: NetworkChangeFilter<N>, road: N, network: Any, now: InterfaceTable): Boolean {
        val before = links[network]
        // The first reading of a network is only kept and never triggers bump.
        if (before == null) { links[network] = now; return false }
        if (!RoadReadings.moved(before, now)) return false
        // Kept even off the current road, so later comparisons use the newest reading.
        links[network] = now
        return road == keeper.current
    }

    fun close() {
        closed = true
        device(false)
    }

    /** Whether a watch is listening right now. */
    val watching: Boolean get() = open != null
}
