package com.valsalia.core.logic

import com.valsalia.core.config.RussianRouting
import com.valsalia.core.models.Iso8601Instant
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server
import com.valsalia.core.models.regionName
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * The fleet's table of nodes to connect through: each entry is one
 * `(node, table-row)`, grouped by node in the order [make] ranked them.
 */
@Serializable
data class FleetTable(
    val rows: List<Row>,
    /** Network ASN the table was built for; `null` when unknown. */
    val asn: Long?,
    /** Uppercase country the table is limited to; `null` = every admitted region. */
    val country: String? = null,
    @Serializable(with = Iso8601Instant::class)
    val builtAt: Instant,
) {
    /** One table row: server [serverID] dialed over [row]. */
    @Serializable
    data class Row(
        val serverID: Long,
        /** Display label: the server's name. */
        val node: String,
        val row: FleetAttemptTable.Row,
    )

    /** Server ids in table order, each once. */
    val nodes: List<Long>
        get() {
            val list = ArrayList<Long>()
            for (row in rows) {
                if (row.serverID !in list) list.add(row.serverID)
            }
            return list
        }

    /** One plan per node, rows in table order. */
    fun plans(): List<FleetPlan> = nodes.map { id ->
        val chosen = rows.filter { it.serverID == id }
        // The list is never empty, because every id in [nodes] came from a row.
        FleetPlan(id, chosen.first().node, chosen.map { it.row })
    }

    /**
     * The plan right after [after]'s; the first plan when [after] is `null`
     * or not in the table, `null` when [after] is the last one.
     */
    fun plan(after: Long?): FleetPlan? {
        val plans = plans()
        if (after == null) return plans.firstOrNull()
        val i = plans.indexOfFirst { it.serverID == after }
        // An unknown [after] restarts at the first plan. Running past the last plan gives null
        // instead.
        if (i < 0) return plans.firstOrNull()
        return plans.getOrNull(i + 1)
    }

    /**
     * The first plan after [after]'s, wrapping round the table, that is
     * neither [after] itself nor already in [walked].
     */
    fun nextPlan(after: Long?, walked: Set<Long>): FleetPlan? {
        val plans = plans()
        val start = after
            ?.let { id -> plans.indexOfFirst { it.serverID == id } }
            ?.takeIf { it >= 0 }
            ?.let { it + 1 }
            ?: 0
        // The plans are rotated to begin just after [after], e.g. [A, B, C] after B gives [C, A,
        // B]. B is still dropped by the filter, so only C or A can be picked. When [after] is
        // missing from the table, the walk starts at the first plan.
        return (plans.subList(start, plans.size) + plans.subList(0, start)).firstOrNull {
            (after == null || it.serverID != after) && it.serverID !in walked
        }
    }

    /**
     * The table's plan for [asked]'s server without the [refused] protocols;
     * `null` when the server isn't in the table or its plan carries families
     * that [asked] doesn't.
     */
    fun planAfterTheAsk(asked: FleetPlan, refused: Set<String>): FleetPlan? {
        val plan = plans().firstOrNull { it.serverID == asked.serverID } ?: return null
        // A table plan needing a family that the asked plan lacks is refused rather than trimmed.
        if (!asked.families.containsAll(plan.families.toSet())) return null
        return plan.dropping(refused)
    }

    companion object {
        const val noNodeFace = "No node is known to carry on this network yet."

        const val noDoorFace = "Central holds no node open for this device right now."

        /** Protocols the fleet dials when no protocol is pinned. */
        val roads = setOf("awg", "wg", "vless-reality")

        /** The pinned protocol alone, or [roads] when nothing is pinned. */
        fun roads(under: TransportChoice): Set<String> =
            under.pinnedProtocol?.let { setOf(it) } ?: roads

        /**
         * Whether [server] may join the table: admitted by [routing] and, when
         * given, in [country]. Without a country, Russian servers only pass
         * under [RussianRouting.OnlyRussia].
         */
        fun walks(server: Server, routing: RussianRouting, country: String? = null): Boolean =
            routing.admits(server.countryCode) &&
                if (country != null) {
                    server.countryCode?.uppercase() == country.uppercase()
                } else {
                    // A Russian server must pass both checks: [RussianRouting.admits] and this
                    // one.
                    routing == RussianRouting.OnlyRussia || server.countryCode?.uppercase() != "RU"
                }

        fun make(
            inputs: Inputs,
            now: Instant = Instant.now(),
        ): FleetTable {
            class Candidate(val server: Server, val plan: FleetPlan, val proven: Boolean)

            // Uppercased once, so the filter, the stored [country] and [countries] all share one
            // case.
            val country = inputs.country?.uppercase()
            // Without a country, any pinned protocol is ignored and the table is built under Auto.
            // A pinned choice only narrows the table when a country is chosen.
            val under = if (country == null) TransportChoice.Auto else inputs.choice
            val candidates = inputs.servers
                .filter { walks(it, inputs.routing, country) }
                .mapNotNull { server ->
                    val plan = walkPlan(server, inputs, under) ?: return@mapNotNull null
                    // Only proven protocols among roads(under) mark a server as proven.
                    val proven = ProvenServers.provenProtocols(server, inputs.carry, under)
                        .any { it in roads(under) }
                    Candidate(server, plan, proven)
                }
            // Latency order for the third sort key. A server missing from this ranking gets rank
            // climb.size, so it sorts after every ranked one. The sort is stable, so ties keep the
            // order of inputs.servers.
            val climb = rankServersByLatency(candidates.map { it.server }, inputs.pings).map { it.id }
            // Last working node first, then proven servers, then latency rank.
            val braided = candidates.sortedWith(
                compareBy<Candidate>(
                    { if (inputs.lastWorking != null && it.server.id == inputs.lastWorking) 0 else 1 },
                    { if (it.proven) 0 else 1 },
                    { climb.indexOf(it.server.id).let { i -> if (i < 0) climb.size else i } },
                ),
            )
            // Rows are flattened node by node, so each node's rows stay together in plan order.
            // [nodes] and [plans] depend on that grouping.
            val rows = braided.flatMap { candidate ->
                candidate.plan.rows.map {
                    Row(candidate.server.id, candidate.server.name, it)
                }
            }
            return FleetTable(rows, inputs.asn, country, now)
        }

        /** The server's [FleetPlan] under [choice], keeping only rows over [roads]; `null` when none remain. */
        private fun walkPlan(
            server: Server,
            inputs: Inputs,
            choice: TransportChoice,
        ): FleetPlan? {
            val left = ProvenServers.waysIn(server, inputs.carry, choice, inputs.asn).toSet()
            // A failed plan build drops the server instead of throwing.
            val plan = FleetPlan.make(server, choice, inputs.capabilities, left).getOrNull() ?: return null
            val set = roads(choice)
            val kept = plan.rows.filter { it.protocolName in set }
            return if (kept.isEmpty()) null else FleetPlan(plan.serverID, plan.node, kept)
        }

        /** Uppercase country codes that have a walkable server with a plan. */
        fun countries(inputs: Inputs): Set<String> =
            inputs.servers.mapNotNull { server ->
                val code = server.countryCode?.uppercase() ?: return@mapNotNull null
                // Each server is tested against its own code, so the country branch of [walks]
                // always matches. Russian codes are listed whenever routing admits them, even
                // though the country-less table leaves them out.
                code.takeIf {
                    walks(server, inputs.routing, it) && walkPlan(server, inputs, inputs.choice) != null
                }
            }.toSet()

        /** The message shown when no node is found for [country] under [choice]. */
        fun noNodeFace(country: String?, choice: TransportChoice): String {
            // Falls back to the raw uppercase code when [regionName] knows no name.
            val where = if (country != null) {
                " in " + (regionName(country) ?: country.uppercase())
            } else {
                ""
            }
            if (choice.pinnedProtocol == null) {
                if (country == null) return noNodeFace
                return "No node$where is known to carry on this network."
            }
            return "No node$where carries ${choice.title} on this network. Transport is chosen in " +
                "${TransportChoice.chosenWhere}."
        }

        /** The caption over the country flags under [choice]. */
        fun flagsCaption(choice: TransportChoice): String {
            if (choice.pinnedProtocol == null) {
                return "Tap a country to connect through it"
            }
            return "Tap a country to connect through ${choice.title}. Transport is chosen in " +
                "${TransportChoice.chosenWhere}."
        }
    }

    /** Everything [make] reads for one table. */
    data class Inputs(
        val servers: List<Server>,
        val asn: Long?,
        val carry: NodeCarrySweep?,
        val choice: TransportChoice,
        val capabilities: TransportCapabilities,
        val pings: Map<Long, Int>,
        val lastWorking: Long?,
        val routing: RussianRouting,
        /** Country to limit the table to; `null` = no country filter. */
        val country: String? = null,
    )
}
