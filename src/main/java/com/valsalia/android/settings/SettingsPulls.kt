package com.valsalia.android.settings

import android.util.Log
import com.valsalia.core.logic.SettingsStore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Starts settings pulls.
 *
 * When the main screen appears, a pull is skipped if one is already running or
 * if the last successful one finished less than [floorMs] ago. Pulls are
 * refused entirely while a sign-out is in progress.
 */
class SettingsPulls(
    private val pull: suspend () -> SettingsStore.PullVerdict?,
    private val forget: () -> Unit,
    private val stopSync: () -> Unit = {},
    private val resumeSync: () -> Unit = {},
    private val scope: CoroutineScope,
    private val clock: () -> Long,
    private val floorMs: Long = FLOOR_MS,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val log: (String) -> Unit = { Log.i(TAG, it) }
) {
    private var pulledAt: Long? = null
    private var onItsWay = 0
    private var epoch = 0
    private var stopped = false

    /** The main screen appeared — ask, unless it last asked a moment ago. */
    fun appeared() {
        // This is a count rather than a flag because now() can start pulls that overlap.
        if (onItsWay > 0) {
            log("settings: the main screen appeared — a pull is on its way, not asking again")
            return
        }
        val ago = pulledAt?.let { clock() - it }
        // With floorMs at 30000, a pull that began 12000 ms ago is skipped and logged as 12 s.
        if (ago != null && ago < floorMs) {
            log("settings: the main screen pulled ${ago / 1000} s ago — not asking again")
            return
        }
        start("the main screen appeared")
    }

    /** Pulls right away, ignoring the floor. */
    fun now(why: String) = start(why)

    private fun start(why: String) {
        if (stopped) {
            log("settings: $why — a sign-out is on, not pulling")
            return
        }
        // The epoch is captured so a pull begun before a sign-out cannot set the pull time or
        // lower the running count after stopForSignOut reset them.
        val era = epoch
        val at = clock()
        onItsWay++
        log("settings: $why — pulling")
        scope.launch {
            try {
                val verdict = pull()
                // A null verdict does not count as a pull. The floor runs from when the pull
                // began, and maxOf keeps a slower, older pull from moving it back: with starts at
                // 1000 and 5000, the value stays 5000 whatever finishes last.
                if (verdict != null && era == epoch) pulledAt = maxOf(pulledAt ?: at, at)
            } finally {
                // A pull begun before a sign-out no longer counts as running.
                if (era == epoch) onItsWay--
            }
        }
    }

    /**
     * Stops pulling for a sign-out: pulls already running are disowned, the
     * last pull time is cleared, and sync is stopped.
     */
    fun stopForSignOut() {
        epoch++
        pulledAt = null
        // Disowned pulls never decrement, so the count is zeroed here.
        onItsWay = 0
        stopped = true
        stopSync()
    }

    /** Allows pulls again and resumes sync. */
    fun resume() {
        stopped = false
        resumeSync()
    }

    suspend fun forgetUnsent() = withContext(io) { forget() }

    /** Stops pulling, forgets what was not yet sent, then resumes. */
    suspend fun signedOut() {
        // Stopping first means no pull can start while unsent changes are forgotten, and resume
        // waits for forgetting to finish.
        stopForSignOut()
        forgetUnsent()
        resume()
    }

    companion object {
        /** Default minimum time between pulls when the main screen appears. */
        const val FLOOR_MS = 30_000L
        private const val TAG = "ValsaLiaUI"
    }
}
