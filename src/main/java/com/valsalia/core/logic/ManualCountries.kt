package com.valsalia.core.logic

/**
 * The Manual screen's country selection, kept apart from the view. The picker
 * never comes up empty; a stored empty choice means the default selection.
 */
object ManualCountries {
    /** The countries ticked when no recorded choice applies. */
    val defaults = listOf("DE", "NL", "FI", "US", "GB")

    /**
     * The countries that are really ticked: the recorded choice, upper-cased,
     * filtered down to what the server offers and without duplicates. When
     * nothing is left, the defaults present in the list; when none of those
     * are offered either, the whole offered list.
     */
    fun ticked(chosen: List<String>, available: List<String>): List<String> {
        val offered = available.toSet()
        val kept = chosen
            .map { it.uppercase() }
            .filter { it in offered }
            .distinct()
        if (kept.isNotEmpty()) return kept
        val preselected = defaults.filter { it in offered }
        return preselected.ifEmpty { available }
    }

    /**
     * Ticks or unticks one country. Unticking the last one changes nothing —
     * the picker never empties itself. A selection equal to the default one
     * collapses to empty.
     */
    fun toggled(code: String, chosen: List<String>, available: List<String>): List<String> {
        val upper = code.uppercase()

        // Works from the effective ticks, not the stored list, so a toggle on an empty or stale
        // choice acts on what the picker shows.
        val next = ticked(chosen, available).toMutableList()
        val index = next.indexOf(upper)
        if (index >= 0) {
            // Unticking the only tick returns it unchanged.
            if (next.size <= 1) return next
            next.removeAt(index)
        } else {
            // upper is not checked against available. ticked() drops it on the next read if it
            // isn't offered.
            next += upper
        }
        // Compared as sets, so order doesn't matter. With DE and NL offered as defaults, ticking
        // FI and then unticking it stores empty again.
        if (next.toSet() == ticked(emptyList(), available).toSet()) return emptyList()
        return next
    }
}
