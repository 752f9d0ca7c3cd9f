package com.valsalia.core.logic

import com.valsalia.core.models.Server

/**
 * How a node is named to a person.
 */
object ServerLabel {
    /** Prefix of the fleet's node names. */
    const val fleetPrefix = "valsalia-node-"

    /**
     * What the dashboard calls this server.
     *
     * The short name is appended only when another server in [among] shares
     * the same place and country.
     */
    fun hero(server: Server, among: List<Server>): String {
        // Without a place the full name is used, fleet prefix included.
        val place = server.placeName ?: return server.name
        val lead = listOfNotNull(server.countryFlag, place).joinToString(" ")
        // The server itself counts when it is in [among], so a size of one or less means no other
        // match.
        val sharing = among.filter { it.placeName == place && it.countryCode == server.countryCode }
        return if (sharing.size <= 1) lead else "$lead · ${short(server.name)}"
    }

    /**
     * The name without the fleet prefix.
     */
    fun short(name: String): String =
        if (name.startsWith(fleetPrefix)) name.removePrefix(fleetPrefix) else name
}
