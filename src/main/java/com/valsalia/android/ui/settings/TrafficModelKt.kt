@file:JvmName("TrafficModelKt")

package com.valsalia.android.ui.settings

import com.valsalia.core.models.DeviceStats

/** The two numbers the screen leads with: bytes down and bytes up. */
internal fun last30Totals(stats: DeviceStats): Pair<Long, Long> =
    stats.daily.fold(0L to 0L) { (down, up), day -> down + day.rxBytes to up + day.txBytes }

/**
 * The numbers the screen leads with, in the words the app uses everywhere
 * else.
 */
internal fun trafficSummaryText(stats: DeviceStats): String {
    val (lastMonthRx, lastMonthTx) = last30Totals(stats)
    return trafficPair(lastMonthRx, lastMonthTx)
}

/**
 * The caption saying whose traffic the figures cover.
 *
 * Null when the number of accounts is unknown.
 */
internal fun trafficScopeCaption(accounts: Long?): String? {
    // Every account past the first counts as family: 3 accounts give "your 2 family members'",
    // while 0 or 1 give just your devices.
    val family = (accounts ?: return null) - 1
    return when {
        family < 1 -> "All your devices, added together."
        family == 1L -> "All your devices and your family member's, added together."
        else -> "All your devices and your $family family members', added together."
    }
}

/**
 * "2026-06-30" as "30.06".
 *
 * Anything that is not that shape comes back as it arrived.
 */
internal fun chartDayLabel(date: String): String {
    val parts = date.split("-")
    return if (parts.size == 3) "${parts[2]}.${parts[1]}" else date
}

/** The days a week of bars shows: the last seven of the reading. */
internal fun chartWeek(stats: DeviceStats): List<DeviceStats.DailyStat> = stats.daily.takeLast(7)

/** Whether the week has any traffic to draw. */
internal fun showsTrafficChart(stats: DeviceStats): Boolean = chartWeek(stats).any { it.totalBytes > 0 }

/**
 * The axis marks for a chart whose tallest bar is [peak].
 *
 * The top of the axis is the smallest 3 or 4 steps of a nice step
 * (2, 4, 5 or 10 times a power of ten), counted in twentieths, that
 * reaches the peak and falls on a whole unit. Only marks that fall on
 * whole units are returned.
 */
/** The plot's vertical resolution, and the coordinate the marks are measured in. */
private const val TWENTIETHS = 20L

/**
 * Peak 7 is 140 in twentieths; the smallest fitting top is 4 steps of 40, that is 160, giving
 * marks 0, 2, 4, 6 and 8.
 */
internal fun chartAxisMarks(peak: Long): List<Long> {
    // Coerced, so that a zero peak still gets an axis and the products
    // below cannot overflow.
    val peakTwentieths = peak.coerceIn(1L, Long.MAX_VALUE / TWENTIETHS / TWENTIETHS) * TWENTIETHS

    var axisTop = 0L // 1/20ths
    var stepSize = 0L
    var stepCount = 0L
    var decade = 1L
    // Stops once a top is found and the smallest top a larger decade could give (3 × 2 × decade)
    // can no longer beat it.
    while (axisTop == 0L || 6 * decade < axisTop) {
        for (a in longArrayOf(2L, 4L, 5L, 10L)) {
            val m = a * decade
            for (t in 3L..4L) {
                val top = t * m // 1/20ths
                if (top < peakTwentieths) continue
                if (top % TWENTIETHS != 0L) continue // not on a whole unit
                if (axisTop == 0L || top < axisTop) {
                    axisTop = top
                    stepSize = m
                    stepCount = t
                }
            }
        }
        decade *= 10L
    }

    // Peak 1 picks 4 steps of 5 twentieths; only 0 and 20 fall on whole units, so the marks are 0
    // and 1.
    return (0..stepCount).map { it * stepSize }.filter { it % TWENTIETHS == 0L }.map { it / TWENTIETHS }
}

/** The two things a bar has to say, as color. */
internal fun trafficArgb(down: Boolean, dark: Boolean): Long = when {
    down && dark -> 0xFF6AA6F5
    down -> 0xFF1A66C2
    dark -> 0xFF3FB950
    else -> 0xFF0F7A3D
}
