package com.valsalia.core.logic

import com.valsalia.core.config.trimmingWhitespaces
import com.valsalia.core.models.ResourceTarget

/**
 * Pure verdict logic for the resource-loading test — no Android, no network.
 *
 * A target resource counts as "loaded" when the response status is in the
 * target's allowed set.
 */
object ResourceVerdict {

    data class Evaluation(val ok: Boolean, val phase: String)

    /**
     * @param status     response status
     * @param target     the resolved target (its `expectStatus` list is the
     *                   allowed set)
     */
    fun evaluate(status: Int, target: ResourceTarget): Evaluation {
        /**
         * A rejected status is reported under the phase "http".
         */
        return if (statusAccepted(status, target.expectStatus)) Evaluation(true, "ok") else Evaluation(false, "http")
    }

    /** True when [status] is inside the comma-separated [list]; a list with
     *  no numbers in it accepts any status. */
    private fun statusAccepted(status: Int, list: String): Boolean {
        // Pieces that don't parse as numbers are dropped: "200, 204,x" allows 200 and 204, and an
        // empty list accepts every status.
        val allowed = list.split(",").mapNotNull { it.trimmingWhitespaces().toLongOrNull() }
        return allowed.isEmpty() || allowed.contains(status.toLong())
    }
}
