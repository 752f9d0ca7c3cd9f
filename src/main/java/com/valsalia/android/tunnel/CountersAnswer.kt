package com.valsalia.android.tunnel

/**
 * The answer to a request for session counters: the counters, or why there are none.
 */
sealed class CountersAnswer {
    data class Counted(val counters: SessionCounters) : CountersAnswer()
    data class Unavailable(val why: Unanswered) : CountersAnswer()
}
