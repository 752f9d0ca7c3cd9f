package com.valsalia.core.logic

import com.valsalia.core.models.FlowOutcome
import com.valsalia.core.models.RecordingJournal

/**
 * What the rerun will probe — which names, and whether each deserves the
 * HTTP step at all.
 */
data class RoadCheckPlan(
    val items: List<Item>,
    /** Names dropped beyond the limit given to [build]. */
    val leftOut: Int,
) {
    data class Item(
        val name: String,
        val httpWorthAsking: Boolean,
        val portsSeen: List<Int>,
        val tunnelAddresses: List<String>,
        /**
         * At least one of the name's flows was not judged
         * [FlowOutcome.Ok]. Deliberately not phrased as "blocked".
         */
        val endedBadly: Boolean,
    )

    companion object {
        /**
         * Sorted so the names that already failed are probed first: if the
         * run is cut off, the most interesting part is done.
         */
        fun build(from: RecordingJournal, maxNames: Int = 20): RoadCheckPlan {
            val names = from.names.map { it.name }.distinct()

            // Addresses per name, merged across all records of that name,
            // without repeats.
            val addressesOf = hashMapOf<String, MutableList<String>>()
            for (recorded in from.names) {
                val addresses = addressesOf.getOrPut(recorded.name) { mutableListOf() }
                for (address in recorded.addresses) {
                    if (address !in addresses) addresses.add(address)
                }
            }

            // Failed names go first, and both groups keep the journal's first-seen order.
            val items = names.map { name ->
                val addresses = addressesOf[name].orEmpty()
                // Flows are matched by remote address, so a name with no recorded addresses gets
                // no flows: it is asked over HTTP and never marked as ended badly.
                val flows = from.flows.filter { it.remoteAddress in addresses }
                val failed = flows.any { FlowOutcome.judge(it) != FlowOutcome.Ok }
                Item(
                    name = name,
                    // Worth asking over HTTP when nothing was seen, or when some
                    // flow went to TCP port 443 or 80.
                    httpWorthAsking = flows.isEmpty() ||
                        flows.any { it.protocolNumber == 6 && (it.remotePort == 443 || it.remotePort == 80) },
                    portsSeen = flows.map { it.remotePort }.distinct(),
                    tunnelAddresses = addresses,
                    endedBadly = failed,
                )
            }.let { all ->
                all.filter { it.endedBadly } + all.filterNot { it.endedBadly }
            }

            // A negative limit acts as zero, so every name lands in leftOut.
            val limit = maxOf(0, maxNames)
            val shown = items.take(limit)
            // For example, 25 names with the default limit give 20 items and leftOut 5.
            return RoadCheckPlan(shown, items.size - shown.size)
        }
    }
}
