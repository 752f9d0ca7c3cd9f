package com.valsalia.android.ui.reach

import android.content.Context
import android.os.SystemClock
import com.valsalia.android.journal.Journal
import com.valsalia.android.tunnel.TunnelRoadReading
import com.valsalia.core.models.BlockDiagnosis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * When a request for the list fails, asks the probe what is on the road and logs the
 * diagnosis and the evidence that led to it into the journal.
 *
 * Throttled and single-flight.
 */
class ReachCheck(
    private val scope: CoroutineScope,
    private val probe: suspend () -> BlockDiagnosis,
    private val now: () -> Long = SystemClock::elapsedRealtime,
    private val log: (String) -> Unit = { Journal.say(TAG, it) },
) {
    private var running = false
    private var checkedAt: Long? = null

    fun listFailed() {
        scope.launch { run() }
    }

    suspend fun run() {
        if (!claim()) return
        val diagnosis = try {
            probe()
        } finally {
            release()
        }
        log(diagnosis.logLine)
        log(diagnosis.evidenceLine)
    }

    @Synchronized
    private fun claim(): Boolean {
        if (running) return false
        val tick = now()
        val last = checkedAt
        // The window runs from the last claim, not from its end, and a probe that threw still
        // counts: claimed at 10_000, a call at 69_999 is skipped and one at 70_000 runs.
        if (last != null && tick - last < THROTTLE_MS) return false
        running = true
        checkedAt = tick
        return true
    }

    @Synchronized
    private fun release() {
        running = false
    }

    companion object {
        private const val TAG = "ValsaLiaUI"
        const val THROTTLE_MS = 60_000L

        /** The real wiring over the live probe. */
        fun of(
            context: Context,
            scope: CoroutineScope,
        ): ReachCheck {
            val reading = TunnelRoadReading.of(context)
            return ReachCheck(
                scope = scope,
                probe = { BlockProbeLive.run(reading) },
            )
        }
    }
}
