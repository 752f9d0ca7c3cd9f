/*
 * Models the outcome of comparing a tunnel DNS answer with a direct one as five variants, and the
 * shared caption property renders each into one line using the private helpers for address lists,
 * truncation notes and rcode names. withFilter can turn a Differ into EmptyUnderFilter, so it has
 * to run before caption for the filtered wording to appear.
 */
package com.valsalia.core.logic

/** The result of comparing the tunnel resolver's answer with a direct resolver's
 *  answer to the same question. */
sealed interface DNSComparison {

    /** One-line, human-readable summary of the comparison. */
    val caption: String get() = when (this) {
        is NotMeasured -> "not measured — $why"
        is Same -> "same (${addresses.list()})${truncatedNote(truncated)}"
        is Differ -> "differ (tunnel: ${tunnel.list()}; direct: ${direct.list()})${truncatedNote(truncated)}"
        is DirectRefused -> "the direct resolver refused (rcode ${rcode}${rcodeName(rcode)}); " +
            "tunnel: ${tunnel.list()}"
        is EmptyUnderFilter -> "${tunnel.list()} from the tunnel's resolver " +
            "(${resolver.caption}); direct: ${direct.list()}${truncatedNote(truncated)}"
    }

    /**
     * One list serves both sides because they agreed; the caption reads truncated as the direct
     * answer's truncation.
     */
    data class Same(val addresses: List<String>, val truncated: Boolean) : DNSComparison
    data class Differ(val tunnel: List<String>, val direct: List<String>, val truncated: Boolean) : DNSComparison
    data class NotMeasured(val why: String) : DNSComparison
    /**
     * Keeps no direct addresses, only its rcode, so the caption shows the tunnel list alone.
     */
    data class DirectRefused(val rcode: Int, val tunnel: List<String>) : DNSComparison
    data class EmptyUnderFilter(
        val resolver: TunnelResolver,
        val tunnel: List<String>,
        val direct: List<String>,
        val truncated: Boolean
    ) : DNSComparison

    companion object {
        /** `Differ` becomes `EmptyUnderFilter` when the tunnel resolver filters,
         *  the direct resolver answered, and the tunnel gave nothing but `0.0.0.0`. */
        fun withFilter(comparison: DNSComparison, resolver: TunnelResolver): DNSComparison =
            if (resolver.filters && comparison is Differ && comparison.direct.isNotEmpty()
                && comparison.tunnel.all { it == "0.0.0.0" }
            ) EmptyUnderFilter(resolver, comparison.tunnel, comparison.direct, comparison.truncated)
            else comparison
    }
}

/**
 * An empty list prints "no address" rather than nothing.
 */
private fun List<String>.list(): String = if (isEmpty()) "no address" else joinToString(", ")

private fun truncatedNote(truncated: Boolean): String =
    if (truncated) " (direct answer truncated)" else ""

/**
 * Maps DNS rcodes 1–5 to their standard names; for example, 5 yields "(rcode 5 — REFUSED)" in the
 * caption, and any other code adds no name.
 */
private fun rcodeName(rcode: Int): String = when (rcode) {
    1 -> " — FORMERR"
    2 -> " — SERVFAIL"
    3 -> " — NXDOMAIN"
    4 -> " — NOTIMP"
    5 -> " — REFUSED"
    else -> ""
}
