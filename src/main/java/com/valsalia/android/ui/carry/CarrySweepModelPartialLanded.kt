package com.valsalia.android.ui.carry

import java.time.Instant

/**
 * Records which nodes a *partial* pass asked about, together with the ASN and
 * time it asked from, under the given memory epoch.
 */
internal suspend fun CarrySweepModel.notePartialLanded(asked: List<Long>, asn: Long?, at: Instant, epoch: Long) {
    // The caller supplies the epoch, so this write carries the caller's captured value rather than
    // a fresh read.
    memory.noteNodeCarryAsked(asked, asn, at, epoch)
}
