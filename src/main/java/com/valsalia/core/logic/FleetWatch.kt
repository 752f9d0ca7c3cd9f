/*
 * FleetWatch keeps no state of its own: the caller owns a State, passes it to each event method,
 * and carries out the returned Acts. Counter samples go through SessionStallWatch. A Stalled
 * verdict, a session coming up, the first counters after a pause, or an explicit ask can start a
 * liveness check. Only one check runs at a time, and its serial lets checked drop late answers.
 * silentSince marks when silence began, and growth in received bytes or a carrying finding clears
 * it.
 */
package com.valsalia.core.logic

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.Instant
import kotlin.time.DurationUnit
import kotlin.time.toJavaDuration
import kotlin.time.toKotlinDuration

/**
 * The session's own watcher: it follows the traffic counters, decides when a
 * liveness check is asked for, and returns what the caller should do as [Act]s.
 * The stall reason itself is [SessionStallWatch]'s.
 */
object FleetWatch {

    /**
     * Instructions for the caller: start a check tagged with a serial, cancel the check with that
     * serial, or show a line of text.
     */
    sealed interface Act {
        data class Check(val trigger: Trigger, val serial: Int) : Act
        data class CancelCheck(val serial: Int) : Act
        data class Say(val line: String) : Act
    }

    data class Finding(
        val witness: Witness?,
        val witnessMs: Int,
        val tries: Int,
        val received: Int,
        val wanted: Int,
        val volumeMs: Int,
    ) {
        enum class Witness { Ours, Apple }

        /** Carriage needs a witness and the full wanted volume. */
        val carries: Boolean get() =
            witness != null && wanted > 0 && received >= wanted

        /**
         * Sizes are whole KB by integer division and time has one decimal, so received 1500,
         * wanted 1048576 and volumeMs 2300 give "1 of 1024 KB in 2.3 s".
         */
        val evidence: String get() {
            val w = witness ?: return "no witness answered ($tries " +
                "${if (tries == 1) "try" else "tries"})"
            val who = when (w) {
                Witness.Ours -> "whoami answered in $witnessMs ms"
                Witness.Apple -> "our witness was silent, Apple's answered in $witnessMs ms"
            }
            return "$who · ${received / 1024} of ${wanted / 1024} KB in " +
                "${oneDecimal(volumeMs / 1000.0)} s"
        }
    }

    /** The acts of voiding a check in flight, and the trigger to ask again with, if any. */
    data class Voided(val acts: List<Act>, val askAgain: Trigger?)

    /** A session came up: any check in flight belonged to the previous one. */
    fun cameUp(s: State, now: Instant): List<Act> {
        /**
         * The check is cancelled before checking is cleared, because startCheck then starts a
         * fresh check with a higher serial.
         */
        val acts = if (s.checking != null) listOf(Act.CancelCheck(s.checkSerial)) else emptyList()
        s.stall = SessionStallWatch.State()
        s.upAt = now
        s.paused = false
        s.silentSince = null
        s.lastRx = null
        s.checking = null
        return acts + startCheck(s, Trigger.CameUp, now)
    }

    /**
     * No CancelCheck is returned, but with checking cleared, checked drops any answer that still
     * arrives.
     */
    fun wentDown(s: State) {
        s.stall = SessionStallWatch.State()
        s.upAt = null
        s.paused = false
        s.silentSince = null
        s.lastRx = null
        s.checking = null
        s.checkStartedAt = null
    }

    /**
     * One counter sample. Samples from before the session came up are ignored;
     * missing counters pause the watch, and the first counters after a pause ask
     * for a check.
     */
    fun sample(
        s: State,
        prefix: String,
        rx: Long?,
        tx: Long?,
        at: Instant,
        now: Instant,
    ): List<Act> {
        // A session that is not up has nothing to watch, so samples are ignored.
        val upAt = s.upAt ?: return emptyList()
        if (at.isBefore(upAt)) return emptyList()
        if (rx != null && tx != null) {
            val last = s.lastRx
            // Only growth in rx ends a silence. An equal or lower count leaves silentSince as it
            // is.
            if (last != null && rx > last) s.silentSince = null
            s.lastRx = rx
            val sample = SessionStallWatch.Sample(rx, tx, now)
            // The first sample after a pause still goes to the stall watcher so it has a starting
            // point. Its verdict is ignored in favour of a check.
            if (s.paused) {
                s.paused = false
                SessionStallWatch.step(s.stall, sample, now)
                return startCheck(s, Trigger.BackendBack, now)
            }
            return when (val verdict = SessionStallWatch.step(s.stall, sample, now)) {
                is SessionStallWatch.Verdict.Stalled -> {
                    // The silence began one stall window before it was noticed.
                    if (s.silentSince == null) {
                        // If the stall is noticed at 12:00:30, the silence is dated one window
                        // earlier, so the reported seconds include that window.
                        s.silentSince = now.minus(SessionStallWatch.window.toJavaDuration())
                    }
                    listOf(Act.Say(
                        "$prefix: silent · for ${seconds(now, s.silentSince)} s · ${verdict.reason}",
                    )) + startCheck(s, Trigger.Stall, now)
                }
                SessionStallWatch.Verdict.Quiet,
                is SessionStallWatch.Verdict.Held,
                is SessionStallWatch.Verdict.Rebased,
                is SessionStallWatch.Verdict.NotMeasured -> emptyList()
            }
        }
        // Missing counters pause the watch, cancel any check and end the silence. The stall
        // watcher is stepped with no sample.
        val acts = if (s.checking != null) listOf(Act.CancelCheck(s.checkSerial)) else emptyList()
        s.paused = true
        s.checking = null
        s.silentSince = null
        s.lastRx = null
        SessionStallWatch.step(s.stall, null, now)
        return acts
    }

    /** The answer to a check; answers to any other than the current one are dropped. */
    fun checked(s: State, prefix: String, serial: Int, finding: Finding?, now: Instant): List<Act> {
        val trigger = s.checking
        // An answer is dropped if its serial is stale or no check is in flight.
        if (serial != s.checkSerial || trigger == null) return emptyList()
        s.checking = null
        // A null finding clears the check without reporting anything.
        if (finding == null) return emptyList()
        if (finding.carries) {
            s.silentSince = null
            return listOf(Act.Say("$prefix: carries · ${trigger.words} · ${finding.evidence}"))
        }
        // If no silence is running yet, the loss is dated from when the check started.
        if (s.silentSince == null) s.silentSince = s.checkStartedAt ?: now
        return listOf(Act.Say(
            "$prefix: lost · for ${seconds(now, s.silentSince)} s · ${trigger.words} · ${finding.evidence}",
        ))
    }

    /**
     * The interrupted trigger is handed back so the caller can pass it to ask again.
     */
    fun voidForANewPort(s: State): Voided {
        val trigger = s.checking ?: return Voided(emptyList(), null)
        s.checking = null
        return Voided(listOf(Act.CancelCheck(s.checkSerial)), trigger)
    }

    /**
     * Asking while a check is already running returns nothing, because startCheck refuses.
     */
    fun ask(s: State, trigger: Trigger, now: Instant): List<Act> {
        if (s.upAt == null) return emptyList()
        return startCheck(s, trigger, now)
    }

    private fun startCheck(s: State, trigger: Trigger, now: Instant): List<Act> {
        if (s.checking != null) return emptyList()
        // The serial rises before each check, so every check ever started has its own number.
        s.checkSerial += 1
        s.checking = trigger
        s.checkStartedAt = now
        return listOf(Act.Check(trigger, s.checkSerial))
    }

    /**
     * Whole seconds are rounded half up, so 2.5 s reports 3. If since is after now, the result is
     * 0 instead of a negative number.
     */
    private fun seconds(now: Instant, since: Instant?): Int {
        if (since == null) return 0
        val elapsed = Duration.between(since, now).toKotlinDuration()
        return maxOf(
            0,
            BigDecimal(elapsed.toDouble(DurationUnit.SECONDS)).setScale(0, RoundingMode.HALF_UP).toInt(),
        )
    }

    /**
     * BigDecimal of the double rounds half to even at one decimal, and toPlainString avoids
     * exponent notation.
     */
    private fun oneDecimal(value: Double): String =
        BigDecimal(value).setScale(1, RoundingMode.HALF_EVEN).toPlainString()

    /**
     * Created and held by the caller, but only checkSerial and the two flags can be read from
     * outside the module.
     */
    class State {
        internal var stall: SessionStallWatch.State = SessionStallWatch.State()
        internal var upAt: Instant? = null
        internal var paused: Boolean = false
        internal var silentSince: Instant? = null
        internal var lastRx: Long? = null
        internal var checking: Trigger? = null
        internal var checkStartedAt: Instant? = null
        var checkSerial: Int = 0
            internal set

        val isWatching get() = upAt != null
        val isChecking get() = checking != null
    }

    /** Which question a check answers. */
    enum class Trigger {
        /**
         * The words of each trigger appear inside the carries and lost lines.
         */
        CameUp, BackendBack, Stall, AppFoundSilence, RoadBlinked;

        val words: String get() = when (this) {
            CameUp -> "the session came up"
            BackendBack -> "the backend came back from a pause"
            Stall -> "after a stall"
            AppFoundSilence -> "the app found the session silent"
            RoadBlinked -> "the road blinked during the last check"
        }
    }
}
