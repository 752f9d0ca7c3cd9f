/*
 * Sorts servers or result rows by RTT ascending, then by country and name ignoring case, then by
 * original position, so equal keys keep their input order. Both public sorts wrap items in Entry
 * and share compare and less, and byPing looks up each row's country by server ID.
 */
package com.valsalia.core.logic

import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.Server

object NodeCarryOrder {
    data class Entry(val id: Long, val country: String?, val name: String, val offset: Int)

    fun serversByPing(servers: List<Server>, rtt: Map<Long, Int>): List<Server> =
        servers.withIndex()
            .sortedWith { a, b ->
                compare(
                    Entry(a.value.id, a.value.country, a.value.name, a.index),
                    Entry(b.value.id, b.value.country, b.value.name, b.index),
                    rtt
                )
            }
            .map { it.value }

    fun byPing(rows: List<NodeCarryRow>, rtt: Map<Long, Int>, servers: List<Server> = emptyList()): List<NodeCarryRow> {
        // The first server with a given ID wins, and a row with no matching server gets a null
        // country, which sorts as empty.
        val serverByID = LinkedHashMap<Long, Server>()
        for (server in servers) {
            serverByID.putIfAbsent(server.id, server)
        }
        return rows.withIndex()
            .sortedWith { a, b ->
                compare(
                    Entry(a.value.serverID, serverByID[a.value.serverID]?.country, a.value.serverName, a.index),
                    Entry(b.value.serverID, serverByID[b.value.serverID]?.country, b.value.serverName, b.index),
                    rtt
                )
            }
            .map { it.value }
    }

    private fun compare(a: Entry, b: Entry, rtt: Map<Long, Int>): Int {
        if (less(a, b, rtt)) return -1
        if (less(b, a, rtt)) return 1
        return 0
    }

    // Missing or non-positive RTTs sort last.
    internal fun key(id: Long, rtt: Map<Long, Int>): Int = rtt[id]?.takeIf { it > 0 } ?: Int.MAX_VALUE

    /**
     * Uses frozen RTTs unless none is positive; for example, frozen {1:0} with live {1:40} returns
     * live.
     */
    fun orderingRTT(frozen: Map<Long, Int>, live: Map<Long, Int>): Map<Long, Int> =
        if (frozen.values.none { it > 0 }) live else frozen

    internal fun less(a: Entry, b: Entry, rtt: Map<Long, Int>): Boolean {
        val ka = key(a.id, rtt); val kb = key(b.id, rtt)
        if (ka != kb) return ka < kb
        val ca = a.country ?: ""; val cb = b.country ?: ""
        // Strings that differ only in case compare equal here and fall through to the next key.
        if (ca != cb) { val r = ca.compareTo(cb, ignoreCase = true); if (r != 0) return r < 0 }
        if (a.name != b.name) { val r = a.name.compareTo(b.name, ignoreCase = true); if (r != 0) return r < 0 }
        return a.offset < b.offset
    }
}
