package com.valsalia.core.logic

import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server
import com.valsalia.core.models.Transport
import kotlinx.serialization.Serializable

/**
 * One server's ordered attempt rows.
 */
@Serializable
data class FleetPlan(
    val serverID: Long,
    val node: String,
    /** Ordered attempt rows. */
    val rows: List<FleetAttemptTable.Row>,
) {
    /** Families present among [rows], in first-seen order. */
    val families: List<String> get() = buildList {
        for (r in rows) {
            // Rows whose protocol maps to no family add nothing.
            val f = IntentFamily.of(r.protocolName) ?: continue
            if (f !in this) add(f)
        }
    }

    /** The same plan without the rows whose family is in [families]. */
    fun dropping(families: Set<String>): FleetPlan =
        copy(rows = rows.filter { IntentFamily.of(it.protocolName).orEmpty() !in families })

    /**
     * VLESS-Reality rows first, the rest after them in their original order.
     */
    fun realityFirst(): FleetPlan {
        val reality = "vless-reality"
        // filter and filterNot keep their order, so the sort is stable on both sides.
        val head = rows.filter { it.protocolName == reality }
        return copy(rows = head + rows.filterNot { it.protocolName == reality })
    }

    /**
     * What was planned, the green set it was planned with, and whether the node's own sweep
     * was used.
     */
    data class Planned(
        val plan: Result<FleetPlan>,
        val green: Set<String>?,
        /** True when the plan was built on the node's own sweep rather than the ASN gate. */
        val own: Boolean,
    )

    companion object {

        /**
         * The plan for [server], using the node's own sweep when it has a word for this server,
         * otherwise the ASN gate.
         */
        fun planned(
            server: Server,
            choice: TransportChoice,
            base: TransportCapabilities,
            asn: Long?,
            memory: NodeCarrySweep?,
        ): Planned {
            // The node's word is judged with the full capabilities; only the ASN-gate path below
            // plans with the reduced set from capabilitiesFor(own = false).
            val capabilities = capabilitiesFor(choice, base, own = true)
            val own = ownWord(server, choice, capabilities, asn, memory)
            if (own == null) {
                val green = greenBeforeASweep(server, choice)
                return Planned(makeBeforeASweep(server, choice, capabilitiesFor(choice, base, own = false), green), green, own = false)
            }
            // Unlike greenBeforeASweep, an empty set is passed on here as it is and not turned
            // into null.
            val green = ProvenServers.waysIn(server, own, choice, asn).toSet()
            return Planned(make(server, choice, capabilities, green), green, own = true)
        }

        /**
         * Capabilities to plan with: Auto without the node's own word gets none of the extra
         * capabilities; a pinned protocol keeps [base].
         */
        fun capabilitiesFor(choice: TransportChoice, base: TransportCapabilities, own: Boolean): TransportCapabilities =
            when (choice) {
                // All three extra capability flags are switched off for Auto, so only the base
                // ways in are planned.
                TransportChoice.Auto -> if (own) base else base.copy(false, false, false)
                is TransportChoice.Pinned -> base
            }

        /**
         * The ways in proven for the server's recommended ASN, or null when there is no ASN
         * recommendation or nothing is proven.
         */
        fun greenBeforeASweep(server: Server, choice: TransportChoice): Set<String>? {
            val recommendation = server.recommendation?.takeIf { it.basis == "asn" } ?: return null
            val asn = recommendation.asn ?: return null
            val green = ProvenServers.waysIn(server, null, choice, asn).toSet()
            // An empty proven set becomes null, so makeBeforeASweep plans ungated rather than
            // gating on nothing.
            return green.ifEmpty { null }
        }

        /**
         * [make] with [green] first; if that proves nothing here, [make] without a green set,
         * with VLESS-Reality moved to the front.
         */
        fun makeBeforeASweep(server: Server, choice: TransportChoice, capabilities: TransportCapabilities, green: Set<String>?): Result<FleetPlan> {
            fun dial(g: Set<String>?) =
                make(server, choice, capabilities, g)
            if (green != null) {
                val gated = dial(green)
                // Only a NothingProvenHere refusal falls back to the ungated plan; success and
                // every other refusal, such as a pinned protocol not offered, are returned as they
                // are.
                if (gated.exceptionOrNull() != ConnectRefusal.NothingProvenHere) return gated
            }
            // The ungated fallback keeps the attempt table's order but moves VLESS-Reality rows to
            // the front.
            return dial(null).map { it.realityFirst() }
        }

        /**
         * [memory], when it has a row for [server] and one of its proving channels is offered
         * by the server, spoken here and has a verdict; otherwise null.
         */
        internal fun ownWord(server: Server, choice: TransportChoice, capabilities: TransportCapabilities, asn: Long?, memory: NodeCarrySweep?): NodeCarrySweep? {
            // Without an ASN or a sweep there is no node word, and planning falls back to the ASN
            // gate.
            if (asn == null || memory == null) return null
            val row = memory.rows?.firstOrNull { it.serverID == server.id }
                ?: return null
            val probable = ProvenServers.provingChannels(choice).any { family ->
                ProvenServers.offers(family, server) &&
                    TransportSupport.speaks(ProvenServers.protocolName(family, server), capabilities) &&
                    TransportOffer.verdict(family, row) != null
            }
            // The whole sweep is returned, not just the row found for this server.
            return if (probable) memory else null
        }

        fun make(
            server: Server,
            choice: TransportChoice,
            capabilities: TransportCapabilities,
            green: Set<String>?,
        ): Result<FleetPlan> {
            // With no transports this gives either both AmneziaWG rows, plain then signed, or
            // none.
            val rows =
                if (server.transports.isEmpty()) {
                    // No declared transports: the bare endpoint as AmneziaWG, plain and then
                    // with the signature.
                    if (choice.permits("awg") && FleetAttemptTable.isGreen("awg", green)) listOf(
                        FleetAttemptTable.Row("awg", server.endpoint),
                        FleetAttemptTable.Row("awg", server.endpoint, true),
                    ) else emptyList()
                } else {
                    // Credentialed transports this binary can speak, laid out by the attempt table.
                    val iterable: Iterable<Transport> = RungChoice.credentialed(server)
                    val speaking = ArrayList<Transport>()
                    for (transport in iterable) {
                        if (TransportSupport.speaks(transport.protocolName, capabilities)) {
                            speaking.add(transport)
                        }
                    }

                    FleetAttemptTable.rows(speaking, choice, green)
                }
            if (rows.isNotEmpty()) return Result.success(FleetPlan(server.id, server.name, rows))

            return Result.failure(refusal(server, choice, capabilities))
        }

        /**
         * Why no rows were planned for [server].
         */
        private fun refusal(server: Server, choice: TransportChoice, capabilities: TransportCapabilities): ConnectRefusal {
            choice.pinnedProtocol?.let { protocol ->
                if (server.transports.none { it.protocolName == protocol } &&
                    (server.transports.isNotEmpty() || !FleetAttemptTable.isAmneziaFamily(protocol))
                ) return ConnectRefusal.PinnedProtocolNotOffered(protocol)

                if (!TransportSupport.speaks(protocol, capabilities)) return ConnectRefusal.PinnedProtocolUnsupported(protocol)
                // This is reached only once the pinned protocol is both offered and spoken.
                if (RungChoice.needsCredential(protocol) && server.myProxyUUID.isNullOrEmpty()) return ConnectRefusal.NoProxyCredential(protocol)

                return ConnectRefusal.NothingProvenHere
            }

            // The order matters: "gated away" must be checked before NoUsableTransport, or a
            // green-filtered plan would be reported as unusable.
            return when {
                // Something here could be spoken, so the rows were gated away, not missing.
                RungChoice.credentialed(server).any { TransportSupport.speaks(it.protocolName, capabilities) } ->
                    ConnectRefusal.NothingProvenHere
                server.transports.isNotEmpty() -> ConnectRefusal.NoUsableTransport
                else -> ConnectRefusal.NothingProvenHere
            }
        }

        /**
         * The server transport a row stands for: same protocol and endpoint, else the first
         * with the same protocol.
         */
        fun rung(row: FleetAttemptTable.Row, server: Server): Transport? =
            server.transports.firstOrNull { it.protocolName == row.protocolName && it.endpoint == row.endpoint }
                ?: server.transports.firstOrNull { it.protocolName == row.protocolName }
    }
}
