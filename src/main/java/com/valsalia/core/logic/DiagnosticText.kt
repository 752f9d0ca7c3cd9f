package com.valsalia.core.logic

import com.valsalia.core.config.trimmingWhitespaces
import com.valsalia.core.prefixCodePoints

/** Text shaping for a diagnostic message. */
object DiagnosticText {

    private val breaks = Regex("")

    /**
     * Condenses a raw error message, dropping empty pieces, and caps its length;
     * the cap falls on a code-point boundary.
     */
    fun condense(raw: String, limit: Int = 120): String {
        val oneLine = raw.split(breaks)
            .map { it.trimmingWhitespaces() }
            .filter { it.isNotEmpty() }
            .joinToString(" ")

        val bounded = oneLine.prefixCodePoints(limit)
        if (bounded.length == oneLine.length) return oneLine
        return bounded.trimmingWhitespaces() + ""
    }
}
