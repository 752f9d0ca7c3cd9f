/*
 * Waits for a network and then dials one auto-connect start, as long as the rule still connects
 * and the system's always-on VPN does not hold the session. rearm opens the network watch.
 * onNetwork schedules a delayed attempt. The timer runs tryNow through refresh, but only if epoch
 * has not changed since the timer fired. end and stop close the watch and timer, clear all state,
 * bump epoch and call onEnd once.
 */
package com.valsalia.android.tunnel

import com.valsalia.android.journal.Journal

class OnDemandWatch(
    private val watchNetwork: ((Boolean) -> Unit) -> AutoCloseable?,
    private val schedule: (deadlineMs: Long, Runnable: () -> Unit) -> AutoCloseable,
    private val dial: (AutoConnect.Start) -> Unit,
    private val rule: () -> AutoConnect.Verdict,
    private val start: () -> AutoConnect.Start?,
    private val alwaysOn: () -> Boolean,
    private val pausesMs: List<Long> = PAUSES_MS,
    private val steadyMs: Long = STEADY_MS,
    private val say: (String) -> Unit = { message -> Journal.say("ValsaLiaTunnel", message) },
    private val onEnd: () -> Unit = {},
    private val refresh: (() -> Unit) -> Unit = { work -> work() },
) {
    private var watch: AutoCloseable? = null
    private var tries = 0
    private var networkUp = false
    private var dialled = false
    private var timer: AutoCloseable? = null
    // True only while watchNetwork is running, so armed already holds if watchNetwork calls
    // onNetwork before it returns.
    private var opening = false

    // Bumped whenever pending retries must be ignored.
    private var epoch = 0L

    val armed: Boolean get() = watch != null || opening

    // Returns false once it has ended the wait. The first call opens the watch. Later calls only
    // clear dialled and schedule another attempt if the network is up and no timer is pending.
    fun rearm(): Boolean {
        if (alwaysOn()) {
            end("the system's always-on VPN holds the session: its start is the system's")
            return false
        }
        val verdict = rule()
        if (!verdict.connects) {
            end("nothing to dial — ${verdict.word}")
            return false
        }
        if (watch == null) {
            tries = 0
            networkUp = false
            opening = true
            val opened = watchNetwork(::onNetwork)
            opening = false
            if (opened == null) {
                end("the network cannot be watched")
                return false
            }
            watch = opened
            say("auto-connect: waiting for network — the switch is on and nothing is held")
            return true
        }
        // Without this, tryNow would return early and never dial again after an earlier dial.
        dialled = false
        if (networkUp && timer == null) {
            next()
        }
        return true
    }

    fun cancel() {
        if (!armed && timer == null) {
            return
        }
        stop()
    }

    fun recheck() {
        if (!armed) {
            return
        }
        if (dialled) {
            return
        }
        if (alwaysOn()) {
            end("the system's always-on VPN holds the session: its start is the system's")
            return
        }
        val verdict = rule()
        if (!verdict.connects) {
            end("nothing to dial — ${verdict.word}")
        }
    }

    internal fun onNetwork(available: Boolean) {
        if (!armed) {
            return
        }
        if (!available) {
            networkUp = false
            // An attempt whose timer already fired but whose refresh work has not yet run will
            // then see a changed epoch and do nothing.
            epoch += 1
            timer?.close()
            timer = null
            return
        }
        networkUp = true
        // Each fresh network restarts the pauses at the first entry, 2000 ms by default.
        tries = 0
        if (!dialled) {
            timer?.close()
            timer = null
            next()
        }
    }

    private fun next() {
        // With the default pauses, tries 0 waits 2000 ms, tries 4 waits 60000 ms, and tries 5 or
        // more waits steadyMs, 300000 ms.
        val deadline = pausesMs.getOrNull(tries) ?: steadyMs
        timer = schedule(deadline) {
            // Cleared first so that rearm can schedule a new timer.
            timer = null
            val begun = epoch
            refresh { if (epoch == begun) tryNow() }
        }
    }

    private fun tryNow() {
        if (!armed) {
            return
        }
        if (dialled) {
            return
        }
        if (alwaysOn()) {
            end("the system's always-on VPN holds the session: its start is the system's")
            return
        }
        val verdict = rule()
        if (!verdict.connects) {
            end("nothing to dial — ${verdict.word}")
            return
        }
        val line = start()
        if (line == null) {
            end("nothing to dial — ${AutoConnect.Verdict.NoServer.word}")
            return
        }
        // Set before dialling, so that network events and rechecks stop scheduling attempts. The
        // first dial logs "try 1".
        dialled = true
        say("auto-connect: a network is there — try ${++tries}, ${line.line()}")
        dial(line)
    }

    // Logs only when armed, so ending twice stays silent while stop still runs.
    private fun end(why: String) {
        if (armed) {
            say("auto-connect: the wait for a network ends — $why")
        }
        stop()
    }

    private fun stop() {
        val was = armed
        epoch += 1
        watch?.close()
        watch = null
        timer?.close()
        timer = null
        opening = false
        networkUp = false
        dialled = false
        tries = 0
        // onEnd fires only when the watch was armed, never on a repeated stop.
        if (was) onEnd()
    }

    private fun AutoConnect.Start.line(): String = when (this) {
        is AutoConnect.Start.Node -> "server=${server.id}"
        is AutoConnect.Start.Home -> "home=$id"
        is AutoConnect.Start.Walk -> word
    }

    companion object {
        val PAUSES_MS: List<Long> = listOf(2_000, 5_000, 15_000, 30_000, 60_000)

        const val STEADY_MS: Long = 300_000
    }
}
