/*
 * Works out which servers and transports this build can list and dial, given the user's transport
 * choice and client mode. Each entry point first passes the choice through honoured, so a protocol
 * pin this build cannot speak falls back to Auto. rung walks the ordered roads and returns the
 * server's best transport for the first protocol that passes every check. lists checks only
 * country admission and whether a pinned protocol is present.
 */
package com.valsalia.android.tunnel

import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.FleetPlan
import com.valsalia.core.logic.RungChoice
import com.valsalia.core.logic.TransportCapabilities
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.logic.offeredBy
import com.valsalia.core.logic.TransportSupport
import com.valsalia.core.models.ClientMode
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server
import com.valsalia.core.models.Transport

object Roads {

    // Tried first to last, before the pinned-only rungs.
    private val roads = listOf("vless-reality", "awg", "wg")

    private val pinnedRoads = listOf("vless-xhttp", "vmess-ws", "vmess-apigw")

    val capabilities: TransportCapabilities =
        TransportCapabilities.thisBuild.copy(true, true, true)

    val offeredModes: Set<ClientMode> = setOf(ClientMode.Manual, ClientMode.Auto)

    fun offers(mode: ClientMode): Boolean = mode in offeredModes

    /**
     * A mode outside Manual and Auto falls back to Manual.
     */
    fun honoured(mode: ClientMode): ClientMode = if (offers(mode)) mode else ClientMode.Manual

    val offerings: List<TransportChoice.Offering>
        get() = TransportChoice.offeredBy(capabilities)

    fun fleetPlan(
        server: Server,
        choice: TransportChoice,
        asn: Long?,
        memory: NodeCarrySweep?,
    ): FleetPlan.Planned {
        val effective = honoured(choice)
        return FleetPlan.planned(server, effective, capabilities, asn, memory)
    }

    fun honoured(choice: TransportChoice): TransportChoice {
        val rung = choice.pinnedProtocol ?: return choice
        return if (TransportSupport.speaks(rung, capabilities)) choice else TransportChoice.Auto
    }

    fun rung(
        server: Server,
        choice: TransportChoice,
        own: Boolean = false,
    ): Transport? {
        val effective = honoured(choice)
        // This local value shadows the object's capabilities, and the loop below checks against
        // it, reshaped by the choice and own.
        val capabilities = FleetPlan.capabilitiesFor(effective, Roads.capabilities, own)
        // Order decides the winner: the first rung that passes every check is taken, so the
        // pinned-only rungs come after the three main roads.
        for (rung in roads + pinnedRoads) {
            if (!effective.permits(rung)) continue
            if (!TransportSupport.speaks(rung, capabilities)) continue
            // Under Auto, a rung that needs a credential is skipped when the server has no proxy
            // UUID, and the loop moves on to the next rung.
            if (effective == TransportChoice.Auto &&
                RungChoice.needsCredential(rung) &&
                server.myProxyUUID.isNullOrEmpty()
            ) continue
            // If the server carries no transport of this protocol, the result is null and the loop
            // tries the next rung.
            return offered(server, rung) ?: continue
        }
        // No rung passed, so the server cannot be dialled under this choice.
        return null
    }

    fun admits(server: Server, routing: RussianRouting): Boolean =
        routing.admits(server.countryCode)

    fun dialable(
        server: Server,
        choice: TransportChoice,
        routing: RussianRouting = RussianRouting.Everything,
        own: Boolean = false,
    ): Boolean = admits(server, routing) && rung(server, choice, own) != null

    fun ownWord(
        server: Server,
        choice: TransportChoice,
        asn: Long?,
        memory: NodeCarrySweep?,
    ): Boolean {
        // Without a carry memory the answer is false, and the plan is never built.
        if (memory == null) return false
        return fleetPlan(server, choice, asn, memory).own
    }

    fun lists(
        server: Server,
        choice: TransportChoice,
        routing: RussianRouting = RussianRouting.Everything,
    ): Boolean {
        if (!admits(server, routing)) return false
        // Without a pin, any server the routing admits is listed. With a pin, the server needs a
        // transport of that protocol.
        val pinned = honoured(choice).pinnedProtocol ?: return true
        return offered(server, pinned) != null
    }

    /**
     * Among transports of the protocol, the lowest priority value wins: with priorities 3 and 1,
     * the transport with 1 is picked. If none match, the result is null.
     */
    private fun offered(server: Server, protocol: String): Transport? =
        server.transports.filter { it.protocolName == protocol }.minByOrNull { it.priority }

    fun listed(
        servers: List<Server>,
        choice: TransportChoice,
        routing: RussianRouting,
    ): List<Server> = servers.filter { lists(it, choice, routing) }
}
