package com.valsalia.core.logic

import java.time.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * One home node's status, paired with the moment it was asked for.
 *
 * Keeping the asking time lets a stale answer clear itself: once the asking is
 * older than [HomeNodeStatus.freshFor], the status no longer counts and the
 * reading reports no answer instead.
 */
data class HomeNodeReading(
    val status: HomeNodeStatus,
    val askedAt: Instant,
) {

    /** Verdict at a point in time; an asking too old to mean anything is no answer. */
    fun verdict(relativeTo: Instant = Instant.now()): HomeNodeStatus.Verdict =
        if (HomeNodeStatus.elapsed(askedAt, relativeTo) > HomeNodeStatus.freshFor) {
            // Age is checked before the status, so even a Silent answer becomes Unknown once
            // stale: asked 30 min ago against 25 min fresh gives Unknown.
            HomeNodeStatus.Verdict.Unknown
        } else {
            status.verdict(relativeTo)
        }

    /** An asking older than [HomeNodeStatus.freshFor] is shown by its age rather than by the status. */
    fun line(relativeTo: Instant = Instant.now()): String {
        val age = HomeNodeStatus.elapsed(askedAt, relativeTo)
        // The bound is strict, so an asking exactly 25 minutes old still shows the status line.
        return if (age > HomeNodeStatus.freshFor) {
            "not asked for ${HomeNodeStatus.ago(age)}"
        } else {
            status.line(relativeTo)
        }
    }

    /**
     * Five refresh intervals fit within freshFor before a reading stops counting.
     */
    companion object {
        /** How often a reading is refreshed. */
        val refreshEvery: Duration = 5.minutes
    }
}
