/*
 * Classifies a remote address into a RoutePolicyDecision using the active profile snapshot and the
 * routes currently applied. The constructor parses every route list into prefix blocks once, and
 * decide reuses them for each lookup. decide first checks the address itself: an unparseable
 * address, the node endpoint and IPv6 when the profile does not carry it each return early. After
 * that, the most specific covering prefix across control-plane, LAN, Russian and DNS blocks wins,
 * and a mode-dependent fallback applies when nothing matches.
 */
package com.valsalia.core.logic

import com.valsalia.core.config.AllowedIPs
import com.valsalia.core.config.PrefixComplement
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.config.TunnelRoutes
import com.valsalia.core.models.TrafficIPVersion

/**
 * Classifies remote addresses against one profile snapshot plus the applied routes. DNS host
 * routes contribute to VPN classification only in Only Russia.
 */
class RoutePolicy(
    val snapshot: RoutePolicySnapshot,
    appliedRussian: List<String>,
    endpointAddress: String?,
    controlPlane: List<String> = emptyList(),
    dns: List<String> = emptyList(),
) {
    private val russianBlocks: List<PrefixComplement.Block>
    private val dnsBlocks: List<PrefixComplement.Block>
    /**
     * Holds both families, because blocks parses each string as IPv4 and IPv6 and drops any that
     * parse as neither; decide filters these by byte length.
     */
    private val controlPlaneBlocks: List<PrefixComplement.Block> = blocks(controlPlane)
    /**
     * Both LAN lists stay empty unless the snapshot enables LAN bypass, so LAN prefixes then never
     * match.
     */
    private val lanV4Blocks: List<PrefixComplement.Block> =
        if (snapshot.lanBypass) {
            AllowedIPs.lanV4.mapNotNull { PrefixComplement.parse(it, PrefixComplement.Family.V4) }
        } else {
            emptyList()
        }
    private val lanV6Blocks: List<PrefixComplement.Block> =
        if (snapshot.lanBypass) {
            AllowedIPs.lanV6.mapNotNull { PrefixComplement.parse(it, PrefixComplement.Family.V6) }
        } else {
            emptyList()
        }
    /**
     * The endpoint is parsed once per family, so decide compares it only with addresses of the
     * same family.
     */
    private val endpointV4: ByteArray? = endpointAddress?.let { PrefixComplement.addressBytes(it, PrefixComplement.Family.V4) }
    private val endpointV6: ByteArray? = endpointAddress?.let { PrefixComplement.addressBytes(it, PrefixComplement.Family.V6) }

    init {
        russianBlocks = blocks(appliedRussian)
        dnsBlocks =
            if (snapshot.russianRouting == RussianRouting.OnlyRussia && appliedRussian.isNotEmpty()) {
                blocks(TunnelRoutes.hostRoutes(dns))
            } else {
                emptyList()
            }
    }

    fun decide(remoteAddress: String, ipVersion: TrafficIPVersion): RoutePolicyDecision {
        val family =
            if (ipVersion == TrafficIPVersion.V6) PrefixComplement.Family.V6 else PrefixComplement.Family.V4
        val ip = PrefixComplement.addressBytes(remoteAddress, family) ?: return RoutePolicyDecision.Unknown
        // The endpoint checks come before the IPv6 check, so the node endpoint is reported even
        // when IPv6 is not carried.
        if (family == PrefixComplement.Family.V4 && endpointV4 != null && endpointV4.contentEquals(ip)) {
            return RoutePolicyDecision.EndpointExclusion
        }
        if (family == PrefixComplement.Family.V6 && endpointV6 != null && endpointV6.contentEquals(ip)) {
            return RoutePolicyDecision.EndpointExclusion
        }
        if (family == PrefixComplement.Family.V6 && !snapshot.carriesIPv6) {
            return RoutePolicyDecision.Ipv6Unavailable
        }
        // Uses the full bit count (32 or 128) so the query is a single host and covers tests
        // containment.
        val query = PrefixComplement.Block(ip, family.bitCount)
        var winnerBits = -1
        var winner: RoutePolicyDecision? = null
        fun consider(candidates: List<PrefixComplement.Block>, decision: (String) -> RoutePolicyDecision) {
            for (candidate in candidates) {
                if (candidate.covers(query) && (winner == null || candidate.bits > winnerBits)) {
                    winnerBits = candidate.bits
                    winner = decision(PrefixComplement.render(candidate, family))
                }
            }
        }
        consider(controlPlaneBlocks.filter { it.bytes.size == family.byteCount }) { RoutePolicyDecision.ControlPlane(it) }
        consider(if (family == PrefixComplement.Family.V4) lanV4Blocks else lanV6Blocks) { RoutePolicyDecision.LanBypass(it) }
        val sameRussianFamily = russianBlocks.filter { it.bytes.size == family.byteCount }
        when (snapshot.russianRouting) {
            RussianRouting.OnlyRussia -> {
                consider(sameRussianFamily) { RoutePolicyDecision.RussianViaVPN(it) }
                // DNS server host routes go through the tunnel in Only Russia.
                consider(dnsBlocks.filter { it.bytes.size == family.byteCount }) { RoutePolicyDecision.Vpn }
            }
            RussianRouting.AllButRussia, RussianRouting.Everything -> {
                consider(sameRussianFamily) { RoutePolicyDecision.RussianDirect(it) }
            }
        }
        // DirectNotRussian applies only in Only Russia when Russian blocks exist; otherwise
        // unmatched traffic goes to the VPN.
        val fallback =
            if (snapshot.russianRouting == RussianRouting.OnlyRussia && russianBlocks.isNotEmpty()) {
                RoutePolicyDecision.DirectNotRussian
            } else {
                RoutePolicyDecision.Vpn
            }
        return winner ?: fallback
    }

    companion object {
        private fun blocks(values: List<String>): List<PrefixComplement.Block> =
            values.mapNotNull { PrefixComplement.parse(it, PrefixComplement.Family.V4) } +
                values.mapNotNull { PrefixComplement.parse(it, PrefixComplement.Family.V6) }

        fun endpointHost(endpoint: String): String? {
            val separator = endpoint.lastIndexOf(':')
            if (separator < 0) return endpoint.takeIf { it.isNotEmpty() }
            var host = endpoint.substring(0, separator)
            if (host.startsWith("[") && host.endsWith("]")) {
                host = host.substring(1, host.length - 1)
            }
            return host.takeIf { it.isNotEmpty() }
        }
    }
}
