package com.valsalia.core.logic

import com.valsalia.core.models.Server

/**
 * Which stored server ID to restore the server picker to: the first of [lastWorking], [lastDialled]
 * that is still in [servers], otherwise the first server's ID. With no servers at all, the first
 * non-null candidate is returned unchecked.
 */
fun restoredServerSelection(lastWorking: Long?, lastDialled: Long?, servers: List<Server>): Long? {
    val candidates = listOfNotNull(lastWorking, lastDialled)
    if (servers.isEmpty()) return candidates.firstOrNull()
    // listOfNotNull keeps argument order, so lastWorking wins over lastDialled when both still
    // exist.
    return candidates.firstOrNull { candidateID -> servers.any { it.id == candidateID } }
        ?: servers.firstOrNull()?.id
}

/**
 * The selected server's ID if it is still a server in [cachedServers], or null if not.
 */
fun computedTargetServerID(selectedServerID: Long?, cachedServers: List<Server>): Long? {
    selectedServerID ?: return null
    return selectedServerID.takeIf { id -> cachedServers.any { it.id == id } }
}

/**
 * Filters a server list to only those whose countryCode, compared case-insensitively, is in the
 * given set. Returns the list unchanged if the set is empty.
 */
fun serversMatching(countries: List<String>, servers: List<Server>): List<Server> {
    val allowed = countries.map { it.uppercase() }.toSet()
    return if (allowed.isEmpty()) servers
    else servers.filter { server -> allowed.contains(server.countryCode?.uppercase()) }
}

/**
 * Distinct [AvailableCountry] entries present in [servers], derived from the servers' `countryCode`.
 * Returns one entry per distinct code (first-seen name + flag), sorted ascending case-insensitively
 * by name.
 */
fun availableCountries(servers: List<Server>): List<AvailableCountry> {
    val map = linkedMapOf<String, Pair<String, String>>()
    for (server in servers) {
        // Uppercasing makes "de" and "DE" one entry. Servers with a null or empty code are
        // skipped.
        val code = server.countryCode?.uppercase() ?: continue
        if (code.isEmpty() || code in map) continue
        // A missing name falls back to the code, and a missing flag to an empty string.
        map[code] = (server.country ?: code) to (server.countryFlag ?: "")
    }
    return map
        .map { (code, nameAndFlag) -> AvailableCountry(code, nameAndFlag.first, nameAndFlag.second) }
        .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
}

/**
 * Ranks [servers] by measured [preConnectRTTByID] latency — lowest positive RTT first. Servers with
 * no measurement (absent from the map) or a value of 0 come next, and servers with a negative value
 * last. Ties keep their original relative order.
 */
fun rankServersByLatency(servers: List<Server>, preConnectRTTByID: Map<Long, Int>): List<Server> {
    fun bucket(id: Long): Int {
        val latency = preConnectRTTByID[id]
        return when {
            latency == null -> 1
            // A measured 0 is ranked with the unmeasured servers, not as the fastest.
            latency == 0 -> 1
            latency > 0 -> 0
            else -> 2
        }
    }

    // The index keeps the original position for the final tie-break. Example: RTTs a=80, b absent,
    // c=-1, d=40 give d, a, b, c.
    return servers.withIndex()
        .sortedWith { left, right ->
            val lb = bucket(left.value.id)
            val rb = bucket(right.value.id)
            
            // First compare buckets (0 < 1 < 2)
            if (lb != rb) return@sortedWith lb - rb
            
            // If both are in bucket 0 (measured), sort by RTT
            if (lb == 0) {
                // getValue cannot throw here, because bucket 0 means the key is present with a
                // positive value.
                val leftRtt = preConnectRTTByID.getValue(left.value.id)
                val rightRtt = preConnectRTTByID.getValue(right.value.id)
                val rttComp = leftRtt.compareTo(rightRtt)
                if (rttComp != 0) return@sortedWith rttComp
            }
            
            // Stable: tie-break on original index
            left.index.compareTo(right.index)
        }
        .map { it.value }
}
