package com.valsalia.core.engines

/** Milliseconds spent in each phase of one exchange, and the address it reached ("" when none). */
data class ResourceTimings(
    val dnsMs: Long,
    val connectMs: Long,
    val tlsMs: Long,
    val ttfbMs: Long,
    val remote: String = "",
) {
    companion object {
        /** Whole milliseconds between two nanosecond clock readings; 0 when a phase did not happen. */
        fun ms(start: Long?, end: Long?): Long =
            if (start == null || end == null || end < start) 0L else (end - start) / 1_000_000L
    }
}
