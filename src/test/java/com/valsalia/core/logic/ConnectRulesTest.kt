package com.valsalia.core.logic

import com.valsalia.core.config.RussianRouting
import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server
import com.valsalia.core.models.Transport
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

/** The connect walk's rows, server picking and transports. */
class ConnectRulesTest {
    private fun server(id: Long, cc: String = "NL", uuid: String? = "u", vararg protocols: String) = Server(
        id, "node-$id", cc, "10.0.0.$id:443", "k", "10.8.0.$id", listOf("0.0.0.0/0"), null, countryCode = cc,
        transports = protocols.mapIndexed { i, p -> Transport(p, "$p.example:$i", "tcp", 0) }, myProxyUUID = uuid,
    )

    @Test
    fun theWalkTriesTheTunnelTwiceThenTheDoorsInChainOrder() {
        val s = server(1, "NL", "u", "vmess-ws", "vless-reality", "awg")
        val rows = FleetPlan.make(s, TransportChoice.Auto, TransportCapabilities(hasWSEngine = true), null).getOrThrow().rows
        assertEquals(listOf("awg" to false, "awg" to true, "vless-reality" to false, "vmess-ws" to false),
            rows.map { it.protocolName to it.newLocalPort })
        // Without the WS engine the ws rung is not spoken; without a credential the doors drop.
        assertEquals(listOf("awg", "awg", "vless-reality"),
            FleetPlan.make(s, TransportChoice.Auto, TransportCapabilities(), null).getOrThrow().rows.map { it.protocolName })
        assertEquals(listOf("awg", "awg"),
            FleetPlan.make(server(2, "NL", null, "vless-reality", "awg"), TransportChoice.Auto, TransportCapabilities(), null)
                .getOrThrow().rows.map { it.protocolName })
        // A green set gates the rows; wg greens awg.
        assertEquals(listOf("awg", "awg"),
            FleetPlan.make(s, TransportChoice.Auto, TransportCapabilities(hasWSEngine = true), setOf("wg")).getOrThrow().rows.map { it.protocolName })
    }

    @Test
    fun aPinTheServerDoesNotOfferIsRefused() {
        val s = server(1, "NL", "u", "awg")
        assertEquals(ConnectRefusal.PinnedProtocolNotOffered("vless-reality"),
            FleetPlan.make(s, TransportChoice("pinned:vless-reality"), TransportCapabilities(), null).exceptionOrNull())
        assertEquals(TransportChoice.Auto, TransportChoice("pinned:carrier-pigeon"))
        assertEquals(ConnectRefusal.NothingProvenHere,
            FleetPlan.make(s, TransportChoice.Auto, TransportCapabilities(), emptySet()).exceptionOrNull())
    }

    @Test
    fun thePickerShowsProvenNodesInsideTheRoutingWall() {
        val proven = server(1, "NL", "u", "awg")
        val unproven = server(2, "NL", "u", "awg")
        val russian = server(3, "RU", "u", "awg")
        val ok = NodeCarryStepResult(NodeCarryState.Ok)
        val sweep = NodeCarrySweep(Instant.EPOCH, listOf(1L, 3L).map {
            NodeCarryRow(it, "n", false, mapOf(NodeCarryStep.AwgHandshake to ok, NodeCarryStep.AwgTCP to ok))
        })
        val all = listOf(proven, unproven, russian)
        assertEquals(listOf(1L, 3L), ProvenServers.filter(all, sweep, TransportChoice.Auto).visible.map { it.id })
        // Kept rows show without proof, but the routing wall holds for them too.
        assertEquals(listOf(3L), ProvenServers.filter(all, sweep, TransportChoice.Auto, RussianRouting.OnlyRussia, keeping = setOf(2L)).visible.map { it.id })
        assertEquals(2L, restoredServerSelection(lastWorking = 9L, lastDialled = 2L, servers = all))
        assertEquals(1L, restoredServerSelection(lastWorking = 9L, lastDialled = null, servers = all))
    }
}
