package com.valsalia.core.client

import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException

import okhttp3.Call

/**
 * What a wire-level failure means for the road itself.
 *
 *   * [DoorWentSilent] — the failure was a wire timeout.
 *   * [RoadGone] — the road itself could not carry the call (a socket failure
 *     or an unresolvable host).
 *   * [Other] — caller-initiated cancellation and any other IO failure that says
 *     nothing about the road.
 */
enum class WireFailureKind {
    DoorWentSilent,
    RoadGone,
    Other;

    companion object {
        /**
         * Classify [error] for the road that failed it.
         *
         * A call that was cancelled by its owner is [Other], not [RoadGone],
         * even when the cancellation surfaces as a socket or interrupted-IO
         * failure: no road reported a fault.
         */
        fun of(error: Throwable, call: Call? = null): WireFailureKind {
            // Checked first, so a timed-out call counts as a silent door even if its owner also
            // cancelled it.
            if (error.isWireTimeout()) return DoorWentSilent
            // Must precede the socket checks, so a cancellation surfacing as a SocketException
            // stays Other.
            if (call != null && call.isCanceled()) return Other
            // An interrupted IO that was not a wire timeout says nothing about the road.
            if (error is InterruptedIOException) return Other
            if (error is SocketException) return RoadGone
            if (error is UnknownHostException) return RoadGone
            return Other
        }
    }
}
