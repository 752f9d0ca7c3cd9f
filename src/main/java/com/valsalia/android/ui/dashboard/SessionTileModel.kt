package com.valsalia.android.ui.dashboard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.valsalia.android.tunnel.CountersAnswer
import com.valsalia.android.tunnel.SessionCounters
import com.valsalia.android.tunnel.Unanswered

import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Feeds the session tile: asks for the session counters every [interval] and
 * keeps the latest reading in [counters].
 */
class SessionTileModel(
    private val newAsker: () -> CounterAsker,
    private val interval: Duration = 2.toDuration(DurationUnit.SECONDS),
) {
    /** The latest counters read, or null before the first one. */
    var counters: SessionCounters? by mutableStateOf(null)
        private set

    /**
     * Polls until cancelled. An asker is opened on demand and closed and dropped
     * when there is no tunnel, so the next round opens a fresh one; whichever is
     * open when the loop fails is closed.
     */
    suspend fun watch() {
        var asker: CounterAsker? = null
        try {
            while (true) {
                // An asker is opened only when none is held, so one asker serves every round until
                // a NoTunnel answer drops it.
                val current = asker ?: newAsker().also { asker = it }
                val answer = current.counters()
                // Checked after the suspending read so a watch cancelled meanwhile never writes
                // counters from an answer that arrived late.
                coroutineContext.ensureActive()
                when (answer) {
                    is CountersAnswer.Counted -> counters = answer.counters
                    is CountersAnswer.Unavailable -> if (answer.why == Unanswered.NoTunnel) {
                        // With no tunnel the asker is closed and dropped; the next round opens a
                        // fresh one. Other Unavailable answers keep it and simply ask again after
                        // the interval.
                        current.close()
                        asker = null
                    }
                }
                delay(interval)
            }
        } catch (e: Throwable) {
            asker?.close()
            throw e
        }
    }
}
