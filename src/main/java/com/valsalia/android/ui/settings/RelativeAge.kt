package com.valsalia.android.ui.settings

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * How long ago something happened, in the largest whole unit.
 */
object RelativeAge {
    /**
     * Ordered largest to smallest. The first unit with a nonzero count is used, so reordering
     * changes the output.
     */
    private val units: List<Pair<ChronoUnit, String>> = listOf(
        ChronoUnit.YEARS   to "y",
        ChronoUnit.MONTHS  to "mo",
        ChronoUnit.WEEKS   to "w",
        ChronoUnit.DAYS    to "d",
        ChronoUnit.HOURS   to "h",
        ChronoUnit.MINUTES to "m",
        ChronoUnit.SECONDS to "s",
    )

    /**
     * How long ago it was, in one piece: "2d ago", "40s ago".
     *
     * Future dates read as "in 3d".
     *
     * @param now the present to measure against.
     */
    fun text(
        date: Instant,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val isFuture = date.isAfter(now)
        // The earlier instant is always from, so every count is zero or positive.
        val from = (if (isFuture) now else date).atZone(zone)
        val to = (if (isFuture) date else now).atZone(zone)
        for ((unit, label) in units) {
            // Counts whole units only, dropping the rest, so 47 hours gives "1d" and 13 days gives
            // "1w".
            val count = unit.between(from, to)
            if (count > 0) {
                return if (isFuture) "in $count$label" else "$count$label ago"
            }
        }
        // Under a second apart in either direction.
        return if (isFuture) "in 0s" else "0s ago"
    }
}
