/*
 * Returns a server's measured time, preferring a remembered row and using the sweep row only when
 * the sweep's ASN matches the current one.
 */
package com.valsalia.core.logic

import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarrySweep

object NodeCarryNodeThree {
    fun time(row: NodeCarryRow?): Long? {
        if (row == null || NodeCarryVerdict.word(row) == NodeCarryVerdict.Word.NotMeasured) {
            return null
        }
        return row.measuredMs
    }

    fun cacheTime(remembered: NodeCarryRow?, pass: NodeCarrySweep?, serverID: Long, currentASN: Long?): Long? {
        time(remembered)?.let {
            return it
        }
        // A null sweep ASN never matches, even when currentASN is also null.
        if (pass?.asn == null || pass.asn != currentASN) {
            return null
        }
        return time(pass.rows.firstOrNull { it.serverID == serverID })
    }
}
