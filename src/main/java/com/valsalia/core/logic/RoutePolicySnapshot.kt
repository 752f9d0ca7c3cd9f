package com.valsalia.core.logic

import com.valsalia.core.config.RussianRouting
import com.valsalia.core.config.TunnelRoutes
import com.valsalia.core.models.TrafficEngine
import com.valsalia.core.models.redacted
import java.time.Instant
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * The effective route policy a tunnel established: the engine, the node endpoint, LAN bypass,
 * the Russian routing intent with the prefix count actually applied, IPv6 carriage, the capture
 * time, the control-plane exclusion count, the routed DNS servers and the negotiated rung.
 *
 * `equals`/`hashCode` are generated over all components. [toString] redacts [nodeEndpoint],
 * [dnsServers] and [rungEndpoint].
 */
@Serializable
data class RoutePolicySnapshot(
    val engine: TrafficEngine,
    /** The egress node's address; redacted in [toString]. */
    val nodeEndpoint: String,
    val lanBypass: Boolean,
    val russianRouting: RussianRouting,
    /** The Russian prefixes actually applied; narrowed to the `Int` range for [inertReason]. */
    val appliedRussianPrefixCount: Long,
    val carriesIPv6: Boolean,
    val capturedAtEpoch: Double,
    /** Always serialized and required on decode, despite the default. */
    @Required
    val controlPlaneExclusionCount: Long = 0,
    /** The DNS servers the tunnel routes; `null` when not set. Redacted in [toString]. */
    val dnsServers: List<String>? = null,
    /** The negotiated transport rung's protocol. */
    val rungProtocol: String? = null,
    /** The negotiated transport rung's endpoint; redacted in [toString]. */
    val rungEndpoint: String? = null,
) {
    /** The instant the policy was captured; see `instantOfEpoch`. */
    val capturedAt: Instant get() = instantOfEpoch(capturedAtEpoch)

    /** Why the routing is inert, judged from [russianRouting] and the applied prefix count. */
    val inertReason: String?
        get() = TunnelRoutes.inertReason(
            russianRouting,
            appliedRussianPrefixCount.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt(),
        )

    /** Redacts the endpoints and shows only the number of DNS servers. */
    override fun toString(): String =
        "RoutePolicySnapshot(engine=$engine, nodeEndpoint=${nodeEndpoint.redacted()}, lanBypass=$lanBypass, " +
            "russianRouting=$russianRouting, appliedRussianPrefixCount=$appliedRussianPrefixCount, " +
            "carriesIPv6=$carriesIPv6, capturedAtEpoch=$capturedAtEpoch, " +
            "controlPlaneExclusionCount=$controlPlaneExclusionCount, " +
            "dnsServers=${dnsServers?.let { "<${it.size} redacted>" }}, rungProtocol=$rungProtocol, " +
            "rungEndpoint=${rungEndpoint.redacted()})"
}
