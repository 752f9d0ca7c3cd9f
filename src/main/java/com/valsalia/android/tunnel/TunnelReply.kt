package com.valsalia.android.tunnel

/** A reply from the tunnel daemon. */
class TunnelReply(val id: Int, val what: Int, val code: Int, val counters: SessionCounters? = null) {

    /**
     * The counters the reply carries, or why there are none.
     */
    fun counters(): CountersAnswer {
        // Only a reply whose what is 9 carries counters. Every other kind answers Failed.
        if (what != TunnelMessenger.MSG_COUNTERS_ANSWER) return CountersAnswer.Unavailable(Unanswered.Failed)
        // Success without counters also answers Failed.
        if (code == TunnelMessenger.ANSWER_COUNTED) return counters?.let(CountersAnswer::Counted) ?: CountersAnswer.Unavailable(Unanswered.Failed)
        // A code that [Unanswered.ofWire] does not know falls back to Failed.
        return CountersAnswer.Unavailable(Unanswered.ofWire(code) ?: Unanswered.Failed)
    }

    override fun toString(): String = "TunnelReply(id=$id, what=$what, code=$code, counters=$counters)"
}
