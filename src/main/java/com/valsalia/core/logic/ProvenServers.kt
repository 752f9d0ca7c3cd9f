package com.valsalia.core.logic

import com.valsalia.core.config.RussianRouting
import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server

/**
 * The proven-node list. Screens and the picker offer only nodes the active
 * transport choice can actually carry.
 */
object ProvenServers {
    /**
     * Each input row lands in exactly one of the two lists, and both keep the input order.
     */
    data class Filtered(val visible: List<Server>, val hidden: List<Server>)

    // Lowest carry rate at which the operator's word vouches for a channel.
    const val vouchFloor = 0.8

    // Whether this node offers a transport the channel can carry.
    internal fun offers(channel: NodeChannel, server: Server): Boolean =
        when (channel) {
            NodeChannel.Proxy ->
                server.transports.any { it.protocolName == "vless-reality" }
            NodeChannel.Xhttp ->
                server.transports.any { it.protocolName == "vless-xhttp" }
            NodeChannel.Ws ->
                server.transports.any { it.protocolName == "vmess-ws" }
            NodeChannel.Apigw ->
                server.transports.any { it.protocolName == "vmess-apigw" }
            NodeChannel.Awg, NodeChannel.Api ->
                server.transports.any { isTunnel(it.protocolName) }
        }

    // The protocol string a channel maps to on this node.
    internal fun protocolName(of: NodeChannel, on: Server): String =
        when (of) {
            NodeChannel.Proxy -> "vless-reality"
            NodeChannel.Xhttp -> "vless-xhttp"
            NodeChannel.Ws -> "vmess-ws"
            NodeChannel.Apigw -> "vmess-apigw"
            NodeChannel.Awg, NodeChannel.Api ->
                on.transports.firstOrNull { isTunnel(it.protocolName) }?.protocolName ?: "awg"
        }

    // AmneziaWG and plain WireGuard both ride the tunnel channel.
    private fun isTunnel(name: String?): Boolean = name == "awg" || name == "wg"

    // The ladder steps a channel must pass on this phone's carry row.
    internal fun carrySteps(channel: NodeChannel): List<NodeCarryStep> =
        when (channel) {
            NodeChannel.Proxy -> listOf(NodeCarryStep.RealityAuth, NodeCarryStep.VlessCarry)
            NodeChannel.Xhttp -> listOf(NodeCarryStep.XhttpAuth, NodeCarryStep.XhttpCarry)
            NodeChannel.Ws -> listOf(NodeCarryStep.WsAuth, NodeCarryStep.WsCarry)
            NodeChannel.Apigw -> listOf(NodeCarryStep.ApigwAuth, NodeCarryStep.ApigwCarry)
            NodeChannel.Awg, NodeChannel.Api ->
                listOf(NodeCarryStep.AwgHandshake, NodeCarryStep.AwgTCP)
        }

    // Every step on this channel's ladder must have come back ok; a missing
    // step does not count. .api never proves.
    fun isProven(channel: NodeChannel, row: NodeCarryRow): Boolean {
        // provingChannels never yields Api, so the callers in this file never ask about it.
        if (channel == NodeChannel.Api) return false // probe-only
        val ladder = carrySteps(channel)
        // A step absent from the row gives null, which is not Ok, so a partly run ladder never
        // proves.
        return ladder.all { row.step(it)?.state == NodeCarryState.Ok }
    }

    // Protocols on this node whose channel the phone's ladder has seen to
    // carry here.
    fun provenProtocols(
        server: Server,
        carry: NodeCarrySweep?,
        choice: TransportChoice,
    ): List<String> {
        // Without this node's carry row nothing is proven, even for channels the node offers.
        val row = carry?.rows?.firstOrNull { it.serverID == server.id } ?: return emptyList()
        return provingChannels(choice).mapNotNull { ch ->
            if (!offers(ch, server)) return@mapNotNull null
            if (isProven(ch, row)) protocolName(ch, server) else null
        }
    }

    // Protocols the operator's word vouches for on this phone's network: the
    // word must be keyed to this ASN and name the channel at or above the
    // vouch floor. A carry row with its own verdict on the channel withdraws
    // the word.
    fun vouchedProtocols(
        server: Server,
        carry: NodeCarrySweep?,
        choice: TransportChoice,
        asn: Long?,
    ): List<String> {
        val rec = server.recommendation ?: return emptyList()
        if (rec.basis != "asn") return emptyList() // only words keyed to an ASN count
        val recAsn = rec.asn ?: return emptyList()
        // With an unknown phone ASN no word can match, so nothing is vouched.
        if (asn == null || recAsn != asn) return emptyList() // not my word: another network's experience predicts nothing here
        val row = carry?.rows?.firstOrNull { it.serverID == server.id }
        return provingChannels(choice).mapNotNull { ch ->
            if (!offers(ch, server)) return@mapNotNull null
            // A tunnel channel always looks up the "awg" leg, so the same leg also vouches for a
            // node whose tunnel is "wg".
            if (!rec.legs.any { it.transport == statName(ch) && it.carryRate >= vouchFloor }) {
                return@mapNotNull null
            }
            // This phone's own verdict on the channel withdraws the operator's word.
            if (row != null && TransportOffer.verdict(ch, row) != null) return@mapNotNull null
            protocolName(ch, server)
        }
    }

    // The transport name a channel is filed under in the operator's word.
    internal fun statName(of: NodeChannel): String =
        when (of) {
            NodeChannel.Proxy -> "vless-reality"
            NodeChannel.Xhttp -> "vless-xhttp"
            NodeChannel.Ws -> "vmess-ws"
            NodeChannel.Apigw -> "vmess-apigw"
            NodeChannel.Awg, NodeChannel.Api -> "awg"
        }

    // Confident ways in for this phone on this node: proven by the phone's
    // own ladder, plus what the operator's word vouches for here. Empty means
    // no confident way in offered here.
    fun waysIn(
        server: Server,
        carry: NodeCarrySweep?,
        choice: TransportChoice,
        asn: Long?,
    ): List<String> =
        provenProtocols(server, carry, choice) + vouchedProtocols(server, carry, choice, asn)

    // True when this phone's network is known but no row carries an
    // operator's word for it.
    fun needsTheOperatorsWord(list: List<Server>, asn: Long?): Boolean =
        asn != null && !list.any { it.recommendation?.asn == asn }

    // When no row in `into` carries an operator's word, lend each row the word
    // its namesake in `from` carried (the first one wins). Rows that already
    // have a word keep it.
    fun carryingTheOperatorsWord(from: List<Server>, into: List<Server>): List<Server> {
        // All or nothing: if any row already carries a word, no row borrows one.
        if (into.any { it.recommendation != null }) return into
        val words = LinkedHashMap<Long, Server.Recommendation>()
        for (s in from) {
            val rec = s.recommendation ?: continue
            // Rows are matched by id; a later duplicate id in `from` never replaces the first
            // word.
            words.putIfAbsent(s.id, rec)
        }
        return into.map { s -> if (s.recommendation == null) words[s.id]?.let { s.carrying(it) } ?: s else s }
    }

    // One status line about the operator's word: which networks it names, how
    // many rows carry it, whether it came with the fresh list, and how many
    // rows it vouches for on this phone.
    fun wordLine(
        fresh: List<Server>,
        landed: List<Server>,
        choice: TransportChoice,
        asn: Long?,
    ): String {
        val voucherRows = landed.filter { it.recommendation != null }
        if (voucherRows.isEmpty()) return "no word from the operator's memory on any row"

        // ASNs are de-duplicated and sorted numerically, so 12 comes before 3000; rows whose word
        // has no ASN add no name.
        val names =
            voucherRows.mapNotNull { it.recommendation?.asn }.toSet().sorted().joinToString(", ") {
                "AS$it"
            }
        val source = if (fresh.any { it.recommendation != null }) "fresh" else "kept from the last list"
        // The carry sweep is passed as null, so the phone's own verdicts do not withdraw words in
        // this count.
        val vouching = landed.count { vouchedProtocols(it, null, choice, asn).isNotEmpty() }
        val line = "the operator's word for ${names.ifEmpty { "an unnamed operator" }} on ${voucherRows.size} rows, $source \u2014 vouches for $vouching here"
        // The phone's ASN is named only when nothing vouches here and that ASN does not appear in
        // the name list.
        return if (vouching == 0 && asn != null && voucherRows.none { it.recommendation?.asn == asn }) {
            line + " (this phone is on AS$asn)"
        } else {
            line
        }
    }

    // Phone-facing split: a row is visible when it is inside the routing
    // toggle and is either kept or has a confident way in; the rest is hidden.
    fun filter(
        servers: List<Server>,
        carry: NodeCarrySweep?,
        choice: TransportChoice,
        routing: RussianRouting = RussianRouting.Everything,
        keeping: Set<Long> = emptySet(),
        asn: Long? = null,
    ): Filtered {
        val visible = mutableListOf<Server>()
        val hidden = mutableListOf<Server>()
        for (s in servers) {
            // True when the row is not kept and has no confident way in; a kept row passes without
            // any way in.
            val byRoute = !keeping.contains(s.id) && waysIn(s, carry, choice, asn).isEmpty()
            // Routing is checked first: a kept row outside the toggle is still hidden.
            if (routing.admits(s.countryCode) && !byRoute) {
                visible.add(s)
            } else {
                hidden.add(s)
            }
        }
        return Filtered(visible, hidden)
    }

    // Everything worth showing inside the routing toggle: kept rows, plus rows
    // some proving channel could carry whose list state is not NoWayIn.
    // Routing stays a hard wall.
    fun listed(
        servers: List<Server>,
        carry: NodeCarrySweep? = null,
        choice: TransportChoice,
        routing: RussianRouting = RussianRouting.Everything,
        keeping: Set<Long> = emptySet(),
        asn: Long? = null,
    ): List<Server> {
        val result = mutableListOf<Server>()
        for (s in servers) {
            if (!routing.admits(s.countryCode)) continue
            // Kept rows skip the offer and state checks entirely.
            if (s.id in keeping) {
                result.add(s)
                continue
            }

            // A row none of the proving channels could carry is dropped before its list state is
            // computed.
            val offerable = provingChannels(choice).any { offers(it, s) }
            if (offerable) {
                val state = NodeListStatus.state(s, carry, choice, keeping, asn)
                if (state != NodeListState.NoWayIn) result.add(s)
            }
        }
        return result
    }

    /**
     * Pinned "awg" and "wg" both map to the tunnel channel; Api is never returned, and an unknown
     * pin widens to every channel, as with auto.
     */
    internal fun provingChannels(choice: TransportChoice): List<NodeChannel> =
        when (choice) {
            // This order sets the order of the protocols returned by provenProtocols and
            // vouchedProtocols.
            TransportChoice.Auto ->
                listOf(NodeChannel.Awg, NodeChannel.Proxy, NodeChannel.Xhttp, NodeChannel.Ws, NodeChannel.Apigw)
            is TransportChoice.Pinned ->
                when (choice.protocolName) {
                    "awg", "wg" -> listOf(NodeChannel.Awg)
                    "vless-reality" -> listOf(NodeChannel.Proxy)
                    "vless-xhttp" -> listOf(NodeChannel.Xhttp)
                    "vmess-ws" -> listOf(NodeChannel.Ws)
                    "vmess-apigw" -> listOf(NodeChannel.Apigw)
                    else -> listOf(NodeChannel.Awg, NodeChannel.Proxy, NodeChannel.Xhttp, NodeChannel.Ws, NodeChannel.Apigw) // unknown pin: every channel, as auto
                }
        }
}
