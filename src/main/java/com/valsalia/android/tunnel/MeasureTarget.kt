package com.valsalia.android.tunnel

/** What a measurement probes. */
sealed class MeasureTarget {
    data object Witness : MeasureTarget()

    data object FallbackWitness : MeasureTarget()

    /** A site, known by its id; toString never shows the url. */
    class Site(
        val targetID: Long,
        val url: String,
    ) : MeasureTarget() {
        /**
         * Only the id and a placeholder print, so logs never carry the url.
         */
        override fun toString(): String = "Site(targetID=$targetID, url=<redacted>)"
    }
}
