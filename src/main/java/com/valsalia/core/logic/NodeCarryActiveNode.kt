package com.valsalia.core.logic

import com.valsalia.core.config.trimmingWhitespaces
import com.valsalia.core.models.Server

/**
 * Which node to carry. With the tunnel up the active node is the stored active-server id; with
 * the tunnel down it is the saved node whose tunnel address matches our own address on the route.
 * Pure; no I/O.
 */
object NodeCarryActiveNode {

    /**
     * The node to carry. `vpnConnected` = is the tunnel up. `storedActiveServerID` = the stored
     * active-server id. `ourAddressOnRoute` = our own address on the route table, used only while
     * the tunnel is down. `servers` = the saved nodes.
     *
     * → the node id to carry, or null ("carry nothing") when no node resolves — an address on the
     * route that matches no saved node carries nothing.
     */
    fun decide(vpnConnected: Boolean, storedActiveServerID: Long?, ourAddressOnRoute: String?, servers: List<Server>): Long? {
        // tunnel up → the stored id is the answer, whatever it is
        if (vpnConnected) return storedActiveServerID
        // tunnel down — only a node found by our route address is ours, anything else carries nothing
        if (ourAddressOnRoute.isNullOrEmpty()) return null
        return servers.firstOrNull { bare(it.tunnelIP) == bare(ourAddressOnRoute) }?.id
    }

    /** Node ids a failover redial spares from its own sweep — the tunnel's node while the tunnel is
     *  up, plus the dial's source node when there is one. */
    fun sparedFromProof(tunnelUp: Boolean, storedActiveServerID: Long?, redialOf: Long? = null): Set<Long> {
        // A linked set keeps insertion order and holds one copy when redialOf equals the stored
        // id.
        val spared = linkedSetOf<Long>()
        if (tunnelUp) storedActiveServerID?.let { spared.add(it) }
        redialOf?.let { spared.add(it) }
        return spared
    }

    /** The address without its prefix length ("10.0.0.2/32" → "10.0.0.2"). */
    internal fun bare(ip: String): String {
        val trimmed = ip.trimmingWhitespaces()
        // Takes the first non-empty piece, so "/32" gives "32". Only blank or all-slash input
        // falls back to the trimmed text.
        return trimmed.split("/").firstOrNull { it.isNotEmpty() } ?: trimmed
    }
}
