package com.valsalia.core.client

import com.valsalia.core.config.PrefixComplement
import com.valsalia.core.config.trimmingWhitespaces

/**
 * The book of Central's literal addresses as pure logic. Only raw literals go in,
 * never names. Ranking is recency: the newest address goes to the front.
 */
public object CentralAddressBook {
    public const val maxEntries: Int = 8
    /**
     * Smaller than maxEntries, so compiled addresses keep room: with 4 observed, at least 4 of the
     * 8 merged slots remain.
     */
    public const val maxObserved: Int = 4

    /** A bare, syntactically valid IP literal with any brackets stripped, or null
     *  for names, prefixes and scoped addresses. */
    public fun literal(raw: String): String? {
        var candidate = raw.trimmingWhitespaces()
        // "[::1]" becomes "::1". A lone bracket is left in place and then fails parsing.
        if (candidate.length >= 2 && candidate.startsWith("[") && candidate.endsWith("]")) {
            candidate = candidate.substring(1, candidate.length - 1)
        }
        if (candidate.isEmpty() || candidate.contains("/") || candidate.contains("%")) return null
        return if (PrefixComplement.addressBytes(candidate, PrefixComplement.Family.V4) != null ||
            PrefixComplement.addressBytes(candidate, PrefixComplement.Family.V6) != null
        ) candidate else null
    }

    /** Observed addresses first, then the compiled-in ones, deduped and capped
     *  at [maxEntries]. */
    public fun merge(observed: List<String>, compiled: List<String>): List<String> {
        val merged = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        for (raw in observed + compiled) {
            val literal = literal(raw) ?: continue
            if (!seen.add(literal)) continue
            merged.add(literal)
            // Checked after adding, so the list stops at exactly maxEntries.
            if (merged.size == maxEntries) break
        }
        return merged
    }

    /** Puts an address that just worked at the front, capped at [maxObserved]. */
    public fun remember(raw: String, observed: List<String>): List<String> {
        // A non-literal leaves the list as it was.
        val literal = literal(raw) ?: return observed
        val next = mutableListOf(literal)
        for (existing in observed) {
            // Stored entries are compared as they are and not re-parsed. remember("b", [a,b,c,d])
            // gives [b,a,c,d], and remember("e", [a,b,c,d]) gives [e,a,b,c].
            if (existing == literal) continue
            next.add(existing)
            if (next.size == maxObserved) break
        }
        return next
    }
}
