package com.valsalia.core.logic

/**
 * The network's identity — the fingerprint joined with the /24 of the first physical interface's
 * IPv4 ("h1:192.168.213.0/24"), decided from a captured interface table so the join is testable
 * without the live tables. Pure; no I/O.
 */
object NetworkIdentity {
    /** The network's identity — `fingerprint` joined with the current route's `/24`. On "unknown"/"cell"
     *  (no fingerprint to tie to) or a table without a usable IPv4 /24 it is `fingerprint` unchanged: a
     *  divergence isn't tied to a subnet we can't see. Pure; no I/O. */
    fun current(fingerprint: String, table: InterfaceTable): String {
        if (fingerprint == "unknown" || fingerprint == "cell") return fingerprint
        val s = localSubnet(table) ?: return fingerprint
        return "$fingerprint:$s"
    }

    /** The /24 of the active route on the interface table — the first qualifying IPv4 on the first
     *  physical (non-tunnel, not-`lo0`) interface that has one. */
    internal fun localSubnet(table: InterfaceTable): String? {
        for (iface in table.entries) {
            // The first qualifying interface wins, so the table's order decides which subnet is
            // used.
            if (iface.isTunnel() || iface.name == "lo0") continue
            val ipv4 = iface.ipv4.firstNotNullOfOrNull { slashTwentyFour(it) }
            if (ipv4 != null) return ipv4
        }
        return null
    }

    /** Truncates a dotted v4 address to its /24, or null when it hasn't exactly four octets, any octet
     *  is not a valid unsigned 8-bit value, or the address is loopback / APIPA. The octets are checked
     *  one by one, not by slicing off the first three — "999.0.0.13" would otherwise truncate to
     *  "999.0.0.0/24". Leading zeroes are trimmed before the range check, so "010" passes as 10. */
    internal fun slashTwentyFour(address: String): String? {
        // Empty segments are dropped before counting, so a doubled or trailing dot still yields
        // four octets, e.g. "10..0.0.1" → "10", "0", "0", "1".
        val octets = address.split('.').filter { it.isNotEmpty() }
        if (octets.size != 4 || !octets.all { it.isUInt8() }) return null
        if (address == "127.0.0.1" || address.startsWith("169.254.")) return null  // loopback / APIPA
        return "${octets[0]}.${octets[1]}.${octets[2]}.0/24"
    }

    private fun String.isUInt8(): Boolean {
        val match = uint8Text.matchEntire(this) ?: return false
        // "025" is 25, not a digit string that happens to pass a range check.
        val trimmed = match.groupValues[2].trimStart('0')
        val digits = trimmed.ifEmpty { "0" }
        // More than three significant digits can't be 255 or less, and the cap keeps toInt from
        // overflowing on long digit strings.
        if (digits.length > 3) return false
        val value = digits.toInt()
        // A sign is allowed, but a minus only on zero: "+7" and "-0" pass, "-1" fails.
        return if (match.groupValues[1] == "-") value == 0 else value <= 255
    }

    private val uint8Text = Regex("([+-]?)([0-9]+)")
}
