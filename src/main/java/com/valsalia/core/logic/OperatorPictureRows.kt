package com.valsalia.core.logic

import com.valsalia.core.client.CentralClientError
import com.valsalia.core.client.isWireFailure
import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.OperatorPicture
import com.valsalia.core.models.Server

/**
 * The operator's picture, turned into something to draw.
 *
 * The picture is one row per node measured against a set of networks, and that
 * is not what the screen wants. [build] reshapes the rows into one row per
 * server, whose cells come out in the order [roads] lists, so the picture and
 * the carry bar are read the same way.
 *
 * The wire's five transport names are spelled down in exactly one place
 * ([roads]). Nothing here handles a raw transport name elsewhere.
 */
object OperatorPictureRows {

    data class Row(val server: Server, val cells: List<Cell>) {
        val id: Long get() = server.id

        /** A share at or above [trusted] counts as carrying for others. */
        val carriesForOthers: Boolean get() = cells.any { (it.share ?: 0.0) >= trusted }

        val differs: Boolean get() = cells.any { it.differs != Differs.No }
    }

    data class Cell(val way: NodeCarryBar.Way, val share: Double?, val differs: Differs)

    enum class Differs { No, CutForMe, CarriedForMe }

    data class Tally(
        var nodes: Int = 0,
        var carryForOthers: Int = 0,
        var cutForMe: Int = 0,
        var carriedForMe: Int = 0,
        var differingNodes: Int = 0,
    )

    /** At or above this share a road carries for others. */
    const val trusted = 0.80

    /** At or below this share a road does not get anybody through here. */
    const val refused = 0.20

    /** One wire transport, joined to the road the app spells it with. */
    data class Road(val way: NodeCarryBar.Way, val transport: String)

    /** The roads, each with its wire transport name. */
    val roads = listOf(
        Road(NodeCarryBar.Way.Awg, "awg"),
        Road(NodeCarryBar.Way.Vless, "vless-reality"),
        Road(NodeCarryBar.Way.Xhttp, "vless-xhttp"),
        Road(NodeCarryBar.Way.Ws, "vmess-ws"),
        Road(NodeCarryBar.Way.Apigw, "vmess-apigw"),
    )

    /**
     * The servers drawn below the picture, one row each, ordered by ping.
     *
     * Only the nodes the server named are drawn. A node with no measurement
     * against this network is a road that was never measured — inventing a row
     * for it would read as a fact the server did not give.
     */
    fun build(
        picture: OperatorPicture,
        servers: List<Server>,
        mine: NodeCarrySweep?,
        rtt: Map<Long, Int>,
    ): List<Row> {
        val availability = mutableMapOf<Long, MutableMap<String, Double>>()
        for (node in picture.nodes) {
            // A repeated server and transport pair keeps the last availability seen.
            availability.getOrPut(node.serverID) { mutableMapOf() }[node.transport] = node.availability
        }
        val mineByID = mutableMapOf<Long, NodeCarryRow>()
        for (row in mine?.rows ?: emptyList()) {
            // The first sweep row for a server wins; later rows with the same server ID are
            // ignored.
            mineByID.putIfAbsent(row.serverID, row)
        }

        /**
         * Servers with no node in the picture are dropped before ordering, so no row is invented
         * for them.
         */
        val ordered = NodeCarryOrder.serversByPing(
            servers.filter { availability[it.id] != null },
            rtt,
        )
        return ordered.map { server ->
            val byTransport = availability[server.id].orEmpty()
            val cells = roads.map { road ->
                val share = byTransport[road.transport]?.let { share(it) }
                Cell(road.way, share, differs(share, road.way, mineByID[server.id]))
            }
            Row(server, cells)
        }
    }

    /**
     * The road-order cells the per-node table draws, derived from the picture
     * alone — those numbers come from this wire, so the table commits to them
     * without waiting on the operator's own sweep. `null` when the picture
     * carries no road for the node at all.
     */
    fun tableCells(picture: OperatorPicture, serverID: Long): List<Cell>? {
        val nodes = picture.nodes.filter { it.serverID == serverID }
        if (nodes.isEmpty()) return null
        // Cells follow Way.entries order, and every cell is No because there is no sweep to
        // compare against.
        return NodeCarryBar.Way.entries.map { way ->
            val transport = roads.firstOrNull { it.way == way }?.transport
            val share = nodes.firstOrNull { it.transport == transport }?.let { share(it.availability) }
            Cell(way, share, differs = Differs.No)
        }
    }

    /** The wire's availability is 0–100; anything past the ends is clamped. */
    internal fun share(availability: Double): Double = (availability / 100.0).coerceIn(0.0, 1.0)

    /**
     * Compared to the cells the device drew from its own sweep, not to a
     * threshold of its own: "differs from your measurement" only means something
     * when the two were built the same way.
     */
    internal fun differs(share: Double?, way: NodeCarryBar.Way, mine: NodeCarryRow?): Differs {
        // Shares strictly between refused and trusted never differ, e.g. 0.5 against a Failed cell
        // is No.
        if (share == null || mine == null) return Differs.No
        val tone = NodeCarryBar.cell(way, mine).tone
        if (tone == NodeCarryBar.Tone.Failed && share >= trusted) return Differs.CutForMe
        // Passed alone is not enough; at least one of the way's carry steps must have come back
        // Ok.
        val carries = way.carry.any { mine.steps[it]?.state == NodeCarryState.Ok }
        if (tone == NodeCarryBar.Tone.Passed && carries && share <= refused) return Differs.CarriedForMe
        return Differs.No
    }

    fun tally(rows: List<Row>): Tally {
        // Nodes counts rows, one per server; the two differ counts below count cells, so they can
        // exceed differingNodes.
        val tally = Tally(nodes = rows.size)
        for (row in rows) {
            if (row.carriesForOthers) tally.carryForOthers += 1
            if (row.differs) tally.differingNodes += 1
            for (cell in row.cells) {
                when (cell.differs) {
                    Differs.CutForMe -> tally.cutForMe += 1
                    Differs.CarriedForMe -> tally.carriedForMe += 1
                    Differs.No -> {}
                }
            }
        }
        return tally
    }

    /**
     * The picture's error state, in words rather than status codes. 404 is the
     * quiet case: the running server does not answer the question, which is a
     * fact about the server, not a failure of this phone.
     */
    fun failure(error: Throwable, country: String, asn: Long): String {
        // Any throwable that is not a CentralClientError gets this one message.
        val central = error as? CentralClientError ?: return "Couldn't read the server's answer."
        if (central is CentralClientError.Server && central.statusCode == 404) {
            return "The server does not answer this question yet."
        }
        if (central is CentralClientError.Server && (central.statusCode == 502 || central.statusCode == 503)) {
            return "The measurement service did not answer. Try again in a minute."
        }
        if (central is CentralClientError.Server && central.statusCode == 400) {
            return "The server could not place AS$asn in $country."
        }
        // Status codes are checked first, so a wire failure only speaks when none of them matched.
        if (central.isWireFailure()) return "Couldn't reach the server from this network."
        return central.friendlyMessage()
    }
}
