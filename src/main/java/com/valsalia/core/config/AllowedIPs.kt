package com.valsalia.core.config

import com.valsalia.core.config.PrefixComplement.Family

/**
 * Compute the allowed-IP list installed into the WireGuard tunnel.
 *
 * With LAN bypass on, every catch-all (`0.0.0.0/0`, `::/0` or its long form)
 * in the server's list is replaced by the CIDR complement of the local ranges,
 * so local traffic stays off the tunnel. Any other entry passes through
 * unchanged (trimmed).
 */
object AllowedIPs {
    /** RFC1918 + 169.254/16 (link-local) — the ranges we want to keep off the tunnel. */
    val lanV4: List<String> = listOf(
        "10.0.0.0/8",
        "172.16.0.0/12",
        "192.168.0.0/16",
        "169.254.0.0/16",
    )

    /** IPv6 link-local. */
    val lanV6: List<String> = listOf("fe80::/10")

    /** Pre-computed: 0.0.0.0/0 − lanV4, as a minimal CIDR set. */
    val ipv4FullTunnelMinusLAN: List<String> =
        PrefixComplement.complement(Family.V4, lanV4)

    /** Pre-computed: ::/0 − lanV6. */
    val ipv6FullTunnelMinusLinkLocal: List<String> =
        PrefixComplement.complement(Family.V6, lanV6)

    /**
     * Maximum number of bypass prefixes we'll honor. A larger list is rejected
     * as a whole.
     */
    const val maxBypassPrefixes: Int = 8192

    /**
     * Minimum mask widths for a bypass prefix: /8 for IPv4 and /16 for IPv6.
     * A wider prefix rejects the whole list.
     */
    const val minBypassBitsV4 = 8
    const val minBypassBitsV6 = 16

    /**
     * Sanitize a bypass list. Returns the trimmed IPv4 prefixes when the list
     * is safe; returns an empty list (no bypass) when the list is too large or
     * any prefix is too wide. IPv6 and unparseable entries are not kept.
     */
    fun sanitizedBypass(prefixes: List<String>): List<String> {
        // Size is checked before any parsing, so an oversized list yields no bypass at all.
        if (prefixes.size > maxBypassPrefixes) return emptyList()
        val out = ArrayList<String>(prefixes.size)
        for (raw in prefixes) {
            val trimmed = raw.trimmingWhitespaces()
            // Blank entries are skipped, not treated as a reason to reject the list.
            if (trimmed.isEmpty()) continue
            val asV4 = PrefixComplement.parse(trimmed, Family.V4)
            if (asV4 != null) {
                // Fewer bits means a wider prefix: a /4 voids the whole list, while a /8 or /24 is
                // kept.
                if (asV4.bits < minBypassBitsV4) return emptyList()
                out.add(trimmed)
                continue
            }
            // IPv6 entries are only vetted for width. A too-wide one still voids the list; a
            // narrower one is dropped from the output.
            val asV6 = PrefixComplement.parse(trimmed, Family.V6)
            if (asV6 != null && asV6.bits < minBypassBitsV6) return emptyList()
        }
        return out
    }

    /**
     * Compute the final allowed-IP list.
     *
     * @param serverAllowedIPs What the server returned in the join response.
     * @param lanBypass When true, subtract the local ranges from any catch-all
     *   (`0.0.0.0/0`, `::/0`, or its long-form equivalent) in [serverAllowedIPs].
     *   When false, [serverAllowedIPs] is returned as is.
     */
    fun compute(
        serverAllowedIPs: List<String>,
        lanBypass: Boolean,
    ): List<String> {
        // Without bypass the server list comes back untouched, not even trimmed.
        if (!lanBypass) return serverAllowedIPs

        // Each catch-all expands into several prefixes, so the result can be longer than the
        // input, and a repeated catch-all expands each time.
        return serverAllowedIPs.flatMap { entry ->
            val normalized = entry.trimmingWhitespaces()
            // Lowercased only for matching; a non-catch-all entry keeps its own case and is just
            // trimmed.
            when (normalized.lowercase()) {
                "0.0.0.0/0" -> PrefixComplement.complement(Family.V4, lanV4)
                "::/0", "0:0:0:0:0:0:0:0/0" -> PrefixComplement.complement(Family.V6, lanV6)
                else -> listOf(normalized)
            }
        }
    }
}
