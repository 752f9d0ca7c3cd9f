package com.valsalia.core.logic

import java.time.Duration
import java.time.Instant

/**
 * The countdown shown while the IVR is recording.
 */
object RecordingClock {
    sealed interface State {
        /** No mark to count from. */
        data object Idle : State

        /** Recording, with the whole seconds left before the cap. */
        data class Recording(val startedAt: Instant, val secondsLeft: Int) : State

        /** The cap has run out; [endedAt] is when it did. */
        data class Expired(val startedAt: Instant, val endedAt: Instant) : State
    }

    // Longest a call may record, in seconds.
    private const val MaxCallSeconds = 300

    fun state(mark: Instant?, now: Instant, maxSeconds: Int = MaxCallSeconds): State {
        if (mark == null) return State.Idle
        val max = maxSeconds.toLong()
        // Once the cap from the mark has passed, the recording is over.
        val expiredAt = mark.plusSeconds(max)
        // Reaching the cap exactly counts as expired, so Recording always has time left.
        if (!now.isBefore(expiredAt)) return State.Expired(mark, expiredAt)
        val left = Duration.between(now, expiredAt)
        // A part second counts as a whole one, so the clock does not
        // show 0 before the recording has ended.
        val secondsLeft = minOf(max, maxOf(1L, left.seconds + if (left.nano > 0) 1 else 0))
        // The clamp keeps secondsLeft within maxSeconds, so toInt cannot overflow and a mark in
        // the future never shows more than the cap. With 299.2 s left, the clock shows 300.
        return State.Recording(mark, secondsLeft.toInt())
    }
}
