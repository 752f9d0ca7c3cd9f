package com.valsalia.core.client

import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.Call

/**
 * One probe outcome for a candidate; cancelled marks results that carry no wire verdict, and
 * received may be absent.
 */
data class DoorProbeFact(
    val candidate: CentralCandidate,
    val ok: Boolean,
    val seconds: Double,
    val why: String,
    val cancelled: Boolean,
    val wanted: Int,
    val received: Int?,
) {
    companion object {
        /**
         * Did this throw because the probe was cancelled, as opposed to a real wire verdict?
         * Counts a cooperative cancellation, OkHttp's "Canceled" IOException, or a cancelled
         * call whose error is not merely a wire timeout.
         */
        fun isCancellation(error: Throwable, call: Call? = null): Boolean =
            error is CancellationException ||
                (error is IOException && error.message == "Canceled") ||
                (call != null && call.isCanceled() && !error.isWireTimeout())
    }
}
