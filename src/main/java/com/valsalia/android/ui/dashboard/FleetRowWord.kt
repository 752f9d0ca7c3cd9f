package com.valsalia.android.ui.dashboard

import com.valsalia.core.logic.TransportOffer

/**
 * How a row reads on the column it is placed in.
 *
 * @property usable Measurement admitted a way out.
 * @property measuring Show the spinner.
 * @property chips What can be done, in the order the row offers it.
 * @property state A sentence that stands in for the chips and the report when set. `null` = [chips].
 * @property reported What happened to a control just spent.
 */
data class FleetRowWord(
    val usable: Boolean,
    val measuring: Boolean,
    val chips: List<String>,
    val state: String? = null,
    val reported: String? = null,
    val marks: List<TransportOffer.Mark> = emptyList(),
) {
    /** What the column writes for this row: the state alone, or the chips followed by the report. */
    val ways: List<String>
        get() = state?.let(::listOf) ?: (chips + listOfNotNull(reported))
}
