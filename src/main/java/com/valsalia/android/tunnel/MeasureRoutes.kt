package com.valsalia.android.tunnel

import com.valsalia.core.logic.RoutePolicy
import com.valsalia.core.logic.RoutePolicyDecision
import com.valsalia.core.models.TrafficIPVersion

/**
 * Decides, from the routes installed for one session, whether an IPv4
 * destination goes through the tunnel.
 *
 * The longest covering prefix wins; at the same length the exclusion wins.
 */
internal object MeasureRoutes {
    /**
     * null = the destination goes through the tunnel; otherwise why it does not.
     *
     * An address that is no IPv4 literal is [OffTunnel.Ipv6] when it contains
     * ':' and [OffTunnel.NotRouted] otherwise. Destinations the policy sends
     * through the tunnel must also be carried by the installed routes.
     */
    fun judge(
        address: String,
        routes: SessionRoutes,
        policy: RoutePolicy,
    ): OffTunnel? {
        // The policy is only asked about IPv4 literals, always as V4.
        if (isIPv4Literal(address).not()) {
            return if (address.contains(':')) OffTunnel.Ipv6 else OffTunnel.NotRouted
        }
        return when (policy.decide(address, TrafficIPVersion.V4)) {
            is RoutePolicyDecision.RussianDirect -> OffTunnel.RussianDirect
            RoutePolicyDecision.Ipv6Unavailable -> OffTunnel.Ipv6
            is RoutePolicyDecision.LanBypass -> OffTunnel.Lan
            RoutePolicyDecision.DirectNotRussian -> OffTunnel.DirectNotRussian
            is RoutePolicyDecision.ControlPlane,
            RoutePolicyDecision.EndpointExclusion,
            RoutePolicyDecision.Unknown,
            -> OffTunnel.NotRouted
            // A policy choice of the tunnel is not enough; the installed routes must also carry
            // the address.
            RoutePolicyDecision.Vpn,
            is RoutePolicyDecision.RussianViaVPN,
            -> carries(install = routes.install, address = address).let { inTunnel ->
                when (inTunnel) {
                    true -> null
                    false -> OffTunnel.NotRouted
                }
            }
        }
    }

    /** True = the installed routes carry the destination through the tunnel. */
    fun carries(
        install: RouteInstall,
        address: String,
    ): Boolean {
        // An address that does not parse is never carried.
        val value = longOf(address) ?: return false
        val included =
            install.add
                .filter { prefix -> prefix.covers(value) }
                .maxOfOrNull { it.prefixLength } ?: return false
        // -1 when no exclusion covers, so any covering addition, even /0, beats it.
        val excluded =
            install.exclude
                .filter { prefix -> prefix.covers(value) }
                .maxOfOrNull { it.prefixLength }
                ?: -1
        return included > excluded
    }

    private fun Cidr.covers(address: Long): Boolean {
        // A prefix whose address does not parse covers nothing.
        val network = longOf(this.address) ?: return false
        // /24 gives 0xFFFFFF00; /0 compares nothing, so it covers every address.
        val mask =
            if (prefixLength == 0) {
                0L
            } else {
                (0xFFFF_FFFFL shl (32 - prefixLength)) and 0xFFFF_FFFFL
            }
        return (network and mask) == (address and mask)
    }

    private fun longOf(address: String): Long? {
        if (isIPv4Literal(address).not()) return null
        var value = 0L
        for (piece in address.split('.')) {
            value = (value shl 8) or piece.toLong()
        }
        return value
    }
}
