package com.valsalia.core.logic

import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server

/**
 * The rows a device still owes for its ASN.
 *
 * Built from `NodeCarrySummary.unfinishedIDs()`, less what a sweep has settled.
 */
data class CarryWork private constructor(
    val asn: Long,
    val remaining: Set<Long>,
) {

    /**
     * The work left once one sweep's results are known: a settled row owes nothing
     * any more, and `null` means nothing is left.
     *
     * Only for a sweep from **this** ASN: a sweep from another network settled
     * *that* network's rows, not ours, so it leaves this work as it is.
     */
    fun paying(with: NodeCarrySweep): CarryWork? {
        // A sweep from another ASN leaves the work unchanged and never clears it to null.
        if (with.asn != asn) return this
        // Rows the sweep reported that are no longer unfinished.
        val settled = with.rows.map { it.serverID }.toSet() -
            NodeCarrySummary.unfinishedIDs(with).toSet()
        // Going through invoke turns an empty remainder into null. Example: remaining {1, 2, 3}
        // and sweep rows {2, 3, 4} with 3 still unfinished settle {2, 4} and leave {1, 3}.
        return invoke(asn, remaining - settled)
    }

    /**
     * The constructor is private, so every CarryWork has an ASN and at least one row.
     */
    companion object {

        /** `null` when the ASN is unknown or has nothing left to carry. */
        operator fun invoke(asn: Long?, remaining: Set<Long>): CarryWork? =
            if (asn == null || remaining.isEmpty()) null else CarryWork(asn, remaining)

        /** The rows a sweep leaves owed for **its own** ASN. */
        fun owed(by: NodeCarrySweep): CarryWork? = invoke(
            asn = by.asn,
            remaining = NodeCarrySummary.unfinishedIDs(by).toSet(),
        )

        /** The same, limited to **the caller's own** rows. */
        fun owed(by: NodeCarrySweep, among: List<Server>): CarryWork? = invoke(
            asn = by.asn,
            remaining = NodeCarrySummary.unfinishedIDs(by).toSet() intersect among.map { it.id }.toSet(),
        )
    }
}
