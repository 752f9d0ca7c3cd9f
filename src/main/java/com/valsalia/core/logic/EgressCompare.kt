package com.valsalia.core.logic

/**
 * Normalises the written form of an address, so that two writings of the same
 * address compare equal.
 */
object EgressCompare {

    /** Brackets around an IPv6 literal, a port, and a zone suffix are all removed so the bare address is compared. Lowercased, because hex digits are not case-sensitive. */
    fun normalize(raw: String): String {
        var host = raw.trim()
        if (host.isEmpty()) return host
        when {
            host.startsWith("[") -> {
                val end = host.indexOf(']')
                host = if (end >= 0) host.substring(1, end) else host.substring(1)
            }
            // A single colon separates a host from a port; more than one means
            // the host is itself a bare IPv6 literal and there is no port.
            host.count { it == ':' } == 1 ->
                host = host.substring(0, host.lastIndexOf(':'))
        }
        val zone = host.indexOf('%')
        if (zone >= 0) host = host.substring(0, zone)
        return host.lowercase()
    }
}
