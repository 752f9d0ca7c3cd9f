package com.valsalia.android.tunnel

/**
 * Why the binder did not answer. Nothing in it is a traffic number: the caller decides what to
 * show from these, and that decision cannot be made from a `0`.
 */
enum class Unanswered(val wire: Int) {
    NoSession(2),
    Failed(3),

    // Local to the caller: none of these can arrive from the binder, only decided here.
    NoTunnel(-1),
    TimedOut(-2),
    Closed(-3);

    companion object {
        /**
         * Only positive codes match, so the local entries are never read off the wire. An unknown
         * code gives null.
         */
        fun ofWire(code: Int): Unanswered? = entries.firstOrNull { it.wire == code && it.wire > 0 }
    }
}
