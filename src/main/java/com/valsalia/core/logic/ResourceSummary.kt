package com.valsalia.core.logic

import com.valsalia.core.models.ResourceSweep

/**
 * Predicates about a resource sweep: whether it describes the current road,
 * and whether it is still being measured.
 */
object ResourceSummary {

    /**
     * Whether [sweep] describes the road the user is on now.
     *
     * Disconnected: only the offline readings (`0`). Connected without a
     * known [activeServerID]: the home-node sweep (`-1`). Otherwise: the
     * sweep measured through the active node.
     */
    fun describesNow(sweep: ResourceSweep, activeServerID: Long?, connected: Boolean): Boolean =
        if (!connected) sweep.serverID == 0L
        else if (activeServerID == null) sweep.serverID == -1L
        else sweep.serverID == activeServerID

    /**
     * Whether the current sweep is measuring right now.
     *
     * A sweep that has settled every row is not, even while the flag is
     * still set. A missing sweep defers to the in-flight flag alone.
     */
    fun isMeasuring(sweep: ResourceSweep?, inFlight: Boolean): Boolean =
        if (sweep == null) inFlight else inFlight && sweep.settledCount < sweep.total
}
