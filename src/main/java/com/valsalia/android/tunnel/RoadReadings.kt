package com.valsalia.android.tunnel

import com.valsalia.core.logic.InterfaceTable
import com.valsalia.core.logic.RoadChange

/**
 * Turns probed networks or an interface table into a road reading.
 */
object RoadReadings {
    /**
     * Marks unknown road kinds, and every link in ofLinks.
     */
    const val OTHER_ROAD = "any"

    /** The road's type name; anything but wifi, cellular or wired is OTHER_ROAD. */
    fun type(u: TunnelRoadReading.Under): String = when {
        // Order decides: a network flagged both wifi and cellular counts as wifi.
        u.wifi -> "wifi"
        u.cellular -> "cellular"
        u.wired -> "wiredEthernet"
        else -> OTHER_ROAD
    }

    /** A reading of the ranked networks; metering and gateways come from the first of them. Addresses are listed under each network's first link. */
    fun of(nets: List<TunnelRoadReading.Under>, satisfied: Boolean): RoadChange.Reading {
        val ranked = TunnelRoadReading.ranked(nets)
        val interfaces = mutableListOf<RoadChange.Interface>()
        val addressesOn = mutableMapOf<String, List<String>>()
        for (road in ranked) {
            // A network with no table entry is named by its type and lists no addresses.
            val table = road.table.entries.firstOrNull()
            val name = table?.name ?: type(road)
            interfaces += RoadChange.Interface(name = name, index = 0, type = type(road))
            // Two networks with one name both appear in interfaces, but the later one's addresses
            // win.
            if (table != null) addressesOn[name] = table.ipv4 + table.ipv6
        }
        // With no networks the reading is unmetered and has no resolvers.
        val running = ranked.firstOrNull()
        return RoadChange.Reading(
            satisfied = satisfied,
            interfaces = interfaces,
            addresses = addressesOn,
            isExpensive = running?.metered ?: false,
            gateways = running?.gateways ?: emptyList(),
        )
    }

    fun ofLinks(links: InterfaceTable): RoadChange.Reading {
        // Links carry no type, so every one is OTHER_ROAD.
        val entries = links.entries
        val interfaces = entries.map { RoadChange.Interface(name = it.name, index = 0, type = OTHER_ROAD) }
        // Duplicate link names keep the last entry's addresses.
        val addressesOn = entries.associate { it.name to (it.ipv4 + it.ipv6) }
        // Satisfied, metering and resolvers are fixed, so two link readings differ only in names
        // and addresses.
        return RoadChange.Reading(true, interfaces, addressesOn, isExpensive = false, gateways = emptyList())
    }

    /** Whether two tables are a major change of road. */
    fun moved(old: InterfaceTable, new: InterfaceTable): Boolean =
        RoadChange.between(ofLinks(old), ofLinks(new)) == RoadChange.Major
}
