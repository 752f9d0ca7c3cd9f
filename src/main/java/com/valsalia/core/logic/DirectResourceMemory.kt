package com.valsalia.core.logic

import com.valsalia.core.models.ResourceSweep

/**
 * The provider ASN a sweep can be credited to.
 *
 * Only a sweep that ran without a server and settled something answers, and only
 * with an ASN that did not change between the start of the sweep and now.
 */
object DirectResourceMemory {
    fun provider(
        sweep: ResourceSweep,
        asnAtStart: Long?,
        asnNow: Long?,
    ): Long? {
        if (sweep.serverID != 0L) return null
        if (sweep.settledCount <= 0) return null
        val asn = asnNow ?: return null
        if (asnAtStart != null && asnAtStart != asn) return null
        return asn
    }
}
