package com.valsalia.core.logic

import java.time.Instant
import kotlin.math.roundToLong
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

/**
 * What a home node answered with, as the phone should show it.
 *
 * Three states rather than two, because "down" and "we could not ask" must not
 * read the same: [Silent] is an answer that the node is down, [Unknown] is the
 * absence of an answer.
 */
sealed class HomeNodeStatus {
    /** It answered, [at] being the last time it was seen. */
    data class Seen(val at: Instant) : HomeNodeStatus()

    /** It answered and said nothing has arrived - actually down, not unreachable. */
    data object Silent : HomeNodeStatus()

    /** We could not ask. */
    data object Unknown : HomeNodeStatus()

    /**
     * Whether this describes the node itself, as opposed to our network or our
     * setup; only [Unknown] does not.
     */
    val describesTheNode: Boolean get() = this !is Unknown

    /** Three-way verdict. */
    enum class Verdict(val rawValue: String) {
        Live("live"),
        Dead("dead"),
        Unknown("unknown"),
    }

    /** Lowercase status line for display. */
    fun line(relativeTo: Instant = Instant.now()): String = when (this) {
        is Seen -> "last seen ${ago(elapsed(at, relativeTo))}"
        // Fixed text, not derived from freshFor or any value here.
        Silent -> "silent for over two hours"
        Unknown -> "could not be asked from this network"
    }

    /**
     * A [Seen] that ages past [freshFor] reports [Verdict.Dead], never
     * [Verdict.Unknown]: the first is something we believe, the second means we
     * have no answer.
     */
    fun verdict(relativeTo: Instant = Instant.now()): Verdict = when (this) {
        is Seen -> if (elapsed(at, relativeTo) <= freshFor) Verdict.Live else Verdict.Dead
        // Silent is Dead whatever the time, unlike Seen, which depends on its age.
        Silent -> Verdict.Dead
        Unknown -> Verdict.Unknown
    }

    companion object {
        /** How long a [Seen] answer counts as live. */
        val freshFor: Duration = 25.minutes

        /**
         * A "seen" without a positive timestamp has no usable time and maps to Unknown, as does
         * any other state string.
         */
        fun from(state: String, sentAtMS: Long): HomeNodeStatus = when {
            state == "seen" && sentAtMS > 0 -> Seen(Instant.ofEpochMilli(sentAtMS))
            state == "silent" -> Silent
            else -> Unknown
        }

        /** "Xs ago" -> "X min ago" -> "X h ago" -> "X d ago", never negative. */
        internal fun ago(duration: Duration): String {
            // Rounded to the nearest second; a timestamp ahead of relativeTo gives a negative
            // duration, clamped to 0.
            val seconds = duration.toDouble(DurationUnit.SECONDS).roundToLong().coerceAtLeast(0)
            // Each unit holds until 90 of it (48 for hours), and division truncates: 150 s is "2
            // min ago", 5400 s is "1 h ago", 48 h is "2 d ago".
            if (seconds < 90) return "${seconds}s ago"
            val minutes = seconds / 60
            if (minutes < 90) return "${minutes} min ago"
            val hours = minutes / 60
            if (hours < 48) return "${hours} h ago"
            return "${hours / 24} d ago"
        }

        internal fun elapsed(from: Instant, to: Instant): Duration {
            val between = java.time.Duration.between(from, to)
            // nano is never negative and the sign is carried by seconds, so a negative span still
            // adds up: -1.5 s is -2 s plus 0.5 s.
            return between.seconds.seconds + between.nano.nanoseconds
        }
    }
}
