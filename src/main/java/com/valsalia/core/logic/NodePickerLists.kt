package com.valsalia.core.logic

import com.valsalia.core.models.Server
import java.text.Normalizer

/**
 * How the node picker filters its lists.
 *
 * Type in the box and every list shows only what matches it.
 */
object NodePickerLists {
    /** True when a node's location or name matches the typed query. */
    fun matches(server: Server, query: String): Boolean =
        found(words(query), listOf(server.city, server.country, server.name, server.placeLabel))

    /** Same rule for a single name. */
    fun matches(name: String, query: String): Boolean =
        found(words(query), listOf(name))

    /** The query, folded and split on whitespace. */
    private fun words(query: String): List<String> =
        query.fold().splitWhere { it.isWhitespace() }

    /** Splits at every separator character, dropping empty pieces. */
    private fun String.splitWhere(isSeparator: (Char) -> Boolean): List<String> {
        val out = mutableListOf<String>()
        val current = StringBuilder()
        for (c in this) {
            if (isSeparator(c)) {
                // Runs of separators add nothing, so "  a  b " gives ["a", "b"].
                if (current.isNotEmpty()) out.add(current.toString())
                current.clear()
            } else {
                current.append(c)
            }
        }
        // The last word has no separator after it, so it is added here.
        if (current.isNotEmpty()) out.add(current.toString())
        return out
    }

    /**
     * Each word must land in at least one field, accents and case ignored.
     * An empty query matches everything.
     */
    private fun found(words: List<String>, fields: List<String?>): Boolean {
        // Fields are folded the same way as the query, so accents and case are ignored on both
        // sides. Null fields are skipped. No words means all() is true, so an empty query matches
        // everything.
        val haystack = fields.filterNotNull().map { it.fold() }
        // Substring match, and each word may land in a different field: "par fr" matches city
        // "Paris" in country "France".
        return words.all { word -> haystack.any { word in it } }
    }

    /**
     * After NFD, "é" is "e" plus a nonspacing mark; removing the marks leaves "e".
     */
    private val combiningMarks = Regex("\\p{Mn}+")

    /** Lowercase and strip accents. */
    private fun String.fold(): String =
        Normalizer
            .normalize(this, Normalizer.Form.NFD)
            .replace(combiningMarks, "")
            .lowercase()

    /** The lists the picker splits into. */
    data class Lists(val `private`: List<Server>, val fleet: List<Server>)

    /** Split a catalogue into the private servers and the shared fleet. */
    fun split(servers: List<Server>): Lists {
        // partition keeps catalogue order. Servers with isPrivate true go first.
        val (priv, public) = servers.partition { it.isPrivate }
        return Lists(priv, public)
    }

    /** A divider names something only when it is not the only thing there is. */
    fun headed(home: Int, second: Int, fleet: Int): Boolean =
        listOf(home, second, fleet).count { it > 0 } > 1

    /**
     * 1 gives "1 node"; 0 and every other count give "nodes".
     */
    fun countLabel(count: Int): String = "$count ${if (count == 1) "node" else "nodes"}"
}
