package com.valsalia.core.logic

import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarrySweep

/**
 * Facts derived from a node-carry memory sweep.
 * Pure functions: the carry line and measured line both read the same rows.
 */
object NodeCarryCacheFacts {
    /**
     * A null ASN returns null without a lookup.
     */
    fun memory(memory: Map<Long, NodeCarrySweep>, currentASN: Long?): NodeCarrySweep? =
        currentASN?.let { memory[it] }

    /**
     * Active rows are excluded, so both lines count only rows no longer in progress.
     */
    fun rows(sweep: NodeCarrySweep): List<NodeCarryRow> =
        sweep.rows.filterNot { it.isActive }

    /** "N of M carry" — the total is always the measured-row count. */
    fun carryLine(sweep: NodeCarrySweep): String {
        val measured = rows(sweep)
        val carries = measured.count { NodeCarryVerdict.word(it) == NodeCarryVerdict.Word.Carries }
        return "$carries of ${measured.size} carry"
    }

    /** The link word is derived only from a known network kind — never guessed. */
    fun measuredLine(sweep: NodeCarrySweep): String {
        // Takes the first non-empty segment, so ":wifi:x" gives "wifi"; a null or empty network
        // gives "", which matches no kind.
        val kind = sweep.network.orEmpty().split(":").firstOrNull { it.isNotEmpty() }.orEmpty()
        val word = linkWord(kind) ?: return "Last measured"
        return "Last measured on $word"
    }

    /**
     * Matching is exact and case-sensitive; "WiFi" gives null.
     */
    internal fun linkWord(kind: String): String? = when (kind) {
        "cell" -> "Cellular"
        "wifi" -> "Wi‑Fi"
        "wired" -> "Wired"
        else -> null
    }
}
