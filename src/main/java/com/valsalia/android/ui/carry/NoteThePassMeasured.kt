package com.valsalia.android.ui.carry

import java.time.Instant

/** Records the ASN, time and memory epoch that a measuring pass was taken under. */
internal suspend fun CarrySweepModel.noteThePassMeasured(asn: Long?, at: Instant, epoch: Long) {
    // A null ASN is passed on as it is, with no check here.
    memory.noteMeasuredOn(asn, at, epoch)
}
