package com.valsalia.core.config

import com.valsalia.core.client.ControlFront
import com.valsalia.core.config.PrefixComplement.Family

/**
 * The control plane's own addresses as /32 (or /128) host routes, for the
 * VPN's split tunnel to exclude.
 *
 * Pure data work: computed from the Central addresses, the configured doors,
 * the fronts and the seed fronts.
 */
object ControlPlaneExclusions {

    /** Cap on the number of exclusion entries. */
    const val maxEntries = 512

    /** A host route is exactly one /32 (or /128) of the address's own family. */
    fun hostRoute(raw: String): String? {
        var core = raw.trimmingWhitespaces()
        // `[::1]`-style literal: drop the brackets.
        if (core.length >= 2 && core.startsWith("[") && core.endsWith("]")) {
            // Only a matching pair of brackets is removed; a lone bracket is left as is.
            core = core.substring(1, core.length - 1)
        }
        // Checked after stripping, so `[]` also yields null.
        if (core.isEmpty()) return null

        // One address can arrive as a CIDR (`host/32`) or as a bare literal
        // (`host`); both render the same. Any wider prefix is no host route.
        if ('/' in core) {
            val v4 = PrefixComplement.parse(core, Family.V4)
            if (v4 != null && v4.bits == 32) return PrefixComplement.render(v4, Family.V4)
            val v6 = PrefixComplement.parse(core, Family.V6)
            if (v6 != null && v6.bits == 128) return PrefixComplement.render(v6, Family.V6)
            return null
        }
        // A bare literal is tried as IPv4 first, then IPv6, and renders the same string as its /32
        // or /128 form.
        PrefixComplement.addressBytes(core, Family.V4)?.let {
            return PrefixComplement.render(PrefixComplement.Block(it, 32), Family.V4)
        }
        PrefixComplement.addressBytes(core, Family.V6)?.let {
            return PrefixComplement.render(PrefixComplement.Block(it, 128), Family.V6)
        }
        return null
    }

    /** Normalize, validate, dedup, and cap a raw exclusion set. */
    fun sanitized(entries: List<String>): List<String> {
        val out = LinkedHashSet<String>()
        for (raw in entries) {
            out.add(hostRoute(raw) ?: continue)
            // The cap counts distinct routes, and first appearance decides which ones survive.
            if (out.size == maxEntries) break
        }
        return out.toList()
    }

    /**
     * Whether [host] is the plane's fallback address, which must stay on the
     * tunnel. Both sides are compared in their canonical host-route form.
     */
    internal fun mustRideTheTunnel(host: String): Boolean =
        hostRoute(host) == hostRoute("203.0.113.10")

    /** True when the route SET actually changed. */
    fun differ(a: List<String>, b: List<String>): Boolean =
        a.toSet() != b.toSet()

    /**
     * The sanitized exclusion set for all control-plane hosts, leaving out
     * any host that must ride the tunnel.
     */
    fun build(
        central: List<String>,
        doors: List<String>,
        fronts: List<ControlFront>,
        seed: List<ControlFront>,
    ): List<String> =
        sanitized(
            (central + doors + fronts.map { it.host } + seed.map { it.host })
                .filter { !mustRideTheTunnel(it) }
        )

    /**
     * The exclusion set confirmed as installed, or `null` when none is known.
     */
    class Installed {

        // null means nothing is known to be installed. This is distinct from an empty list, which
        // is a confirmed empty set.
        private var confirmed: List<String>? = null

        val inForce: List<String>?
            get() = confirmed

        /** Record [set] as in force. */
        fun record(set: List<String>) {
            confirmed = set
        }

        /**
         * Whether applying [now] would actually move a route: always when
         * nothing is recorded, otherwise when the route set differs.
         */
        fun needsApply(now: List<String>): Boolean =
            confirmed.let { it == null || differ(now, it) }

        /** An apply failed: nothing is known to be in force any more. */
        fun applyFailed() {
            // Clearing makes the next needsApply return true, so the set is applied again.
            confirmed = null
        }
    }
}
