package com.valsalia.core.engines

import com.valsalia.core.client.CentralClientError
import com.valsalia.core.models.EventsResponse
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Polls for events with the last answered cursor, advancing the cursor and
 * surfacing events through callbacks. A `revoked` event (or an unauthorized
 * failure) fires [onRevoked] once and stops the loop.
 *
 * Each tick asks with the **last answered** cursor (or the initial one, which
 * may be null), and only advances the cursor from a **successful** reply: a
 * failed poll surfaces NOTHING, leaves the cursor where it was, and waits out
 * an exponential backoff before re-polling with that same unadvanced cursor —
 * it does not fall through to the regular interval. A
 * [CentralClientError.Cancelled] failure is retried, never treated as clean
 * shutdown (cancellation ends the loop only when the LOOP was actually
 * cancelled, see [Decision]).
 */
class EventsEngine private constructor(
    initialCursor: Long?,
    private val interval: Duration,
    private val errorBackoff: Duration,
    maxErrorBackoff: Duration,
    private val clock: suspend (Duration) -> Unit,
    private val ask: suspend (Long?) -> EventsResponse,
) {
    /**
     * Cap for the consecutive-failure backoff; never below the base backoff
     * (see [nextBackoff]).
     */
    private val maxErrorBackoff: Duration = maxOf(errorBackoff, maxErrorBackoff)
    private val backoffLock = Any()

    /** Consecutive poll failures; the next wait is base * 2^failures (capped). */
    private var consecutiveFailures = 0
    private fun nextBackoff(): Duration =
        synchronized(backoffLock) {
            // Worked example with the defaults (base 5s, cap 60s): successive failures wait 5s,
            // 10s, 20s, 40s, then 60s from there on. The count is read before it is incremented,
            // so the first failure waits exactly the base.
            val nominal = errorBackoff * 2.0.pow(consecutiveFailures)
            val pause = minOf(maxErrorBackoff, nominal)
            consecutiveFailures++
            pause
        }

    private fun resetBackoff() = synchronized(backoffLock) { consecutiveFailures = 0 }

    private val jobLock = Any()
    private val failureLock = Any()
    private val cursorLock = Any()
    private var hadFailure = false
    private var rawCursor: Long? = initialCursor

    /**
     * Last answered cursor, or the initial one before the first successful
     * poll (null if none was given).
     */
    val answeredCursor: Long?
        get() = synchronized(cursorLock) { rawCursor }

    /**
     * Cursor to present to `ask` — the last answered one, or the initial one
     * (possibly null) before the first successful poll.
     */
    private val askedCursor: Long?
        get() = synchronized(cursorLock) { rawCursor }

    /**
     * Current cursor (0 when none is known).
     */
    val cursor: Long
        get() = synchronized(cursorLock) { rawCursor ?: 0L }

    /**
     * Fires on the first successful poll after a failure, unless that poll
     * reports a servers change.
     */
    @Volatile
    var onRecovered: (() -> Unit)? = null

    /** Fires on each successful poll whose reply contains a message. */
    @Volatile
    var onMessage: (() -> Unit)? = null

    /** Fires on each successful poll whose reply reports a servers change. */
    @Volatile
    var onServersChanged: (() -> Unit)? = null

    /** Fires once on revocation, before the loop stops. */
    @Volatile
    var onRevoked: (() -> Unit)? = null

    private val answeredLock = Any()
    private var answered = false

    private fun noteAnswered() = synchronized(answeredLock) { answered = true }

    /**
     * Reads and clears in one step, so each answered poll grants at most one interval wait.
     */
    private fun takeAnswered(): Boolean =
        synchronized(answeredLock) {
            val was = answered
            answered = false
            was
        }

    private fun noteFailure() = synchronized(failureLock) { hadFailure = true }

    /**
     * Reads and clears in one step, so one outage yields at most one recovery signal.
     */
    private fun takeFailure(): Boolean =
        synchronized(failureLock) {
            val was = hadFailure
            hadFailure = false
            was
        }

    /**
     * Starts the polling loop on [scope] (idempotent); the launched job follows
     * [scope]'s lifetime.
     */
    fun start(scope: CoroutineScope) =
        synchronized(jobLock) {
            // The job is cleared only by stop(). After the loop ends on its own, for example after
            // revocation, start() does nothing until stop() is called.
            if (job == null) job = scope.launch { loop() }
        }

    /** Cancels the polling loop. A following [start] begins a fresh loop. */
    fun stop() {
        synchronized(jobLock) {
            // Cancelling lets a suspended ask() or clock() throw. loop() also checks isActive
            // before the next poll.
            job?.cancel()
            job = null
        }
    }

    private var job: Job? = null

    /**
     * Creates an engine that waits [every] after each answered poll; a null
     * [initialCursor] is passed to `ask` until the first successful poll.
     */
    companion object {
        /**
         * Used as EventsEngine(every = ...). A maxErrorBackoff below errorBackoff is raised to
         * errorBackoff by the constructor.
         */
        operator fun invoke(
            every: Duration,
            initialCursor: Long? = null,
            errorBackoff: Duration = 5.seconds,
            maxErrorBackoff: Duration = 60.seconds,
            clock: suspend (Duration) -> Unit = { delay(it) },
            ask: suspend (Long?) -> EventsResponse,
        ): EventsEngine =
            EventsEngine(
                initialCursor = initialCursor,
                interval = every,
                errorBackoff = errorBackoff,
                maxErrorBackoff = maxErrorBackoff,
                clock = clock,
                ask = ask,
            )
    }

    /**
     * Polls with a non-null cursor (0 when none is known) and no wait between
     * answered polls.
     */
    constructor(
        initialCursor: Long = 0L,
        errorBackoff: Duration = 5.seconds,
        maxErrorBackoff: Duration = 60.seconds,
        clock: suspend (Duration) -> Unit = { delay(it) },
        poll: suspend (Long) -> EventsResponse,
    ) : this(
        initialCursor,
        Duration.ZERO,
        errorBackoff,
        maxErrorBackoff,
        clock,
        ask = { cursor -> poll(cursor ?: 0L) },
    )

    /** Outcome of one poll attempt. Each branch drives exactly one effect in [tickOnce]. */
    private sealed interface Decision {
        /** Success. [recovered]/[message]/[serversChanged] pick the callbacks to fire. */
        data class Notify(
            val serversChanged: Boolean,
            val recovered: Boolean,
            val message: Boolean,
        ) : Decision

        /**
         * Clean shutdown — the loop was genuinely cancelled. Ends the loop
         * WITHOUT touching the backoff.
         */
        data object StopSilently : Decision

        /** Revocation or permanent auth failure. Fire [onRevoked] once, then end. */
        data object Revoke : Decision

        /**
         * Transient failure. Wait [pause] — the backoff — then poll again with
         * the SAME unadvanced cursor, so nothing surfaces.
         */
        data class Retry(
            val pause: Duration,
        ) : Decision
    }

    // true = keep polling; false = end.
    suspend fun tickOnce(): Boolean {
        val decision: Decision =
            try {
                // Pass the last answered cursor (or the initial one, possibly null).
                val response = ask(askedCursor)
                // Reset ONLY on success, so a persistent failure backs off progressively.
                resetBackoff()
                setCursor(response.cursor)
                // Marked even when the reply is a revocation. A Retry never sets this flag, so
                // only answered polls earn the interval wait in loop().
                noteAnswered()
                if (response.containsRevoked) {
                    Decision.Revoke
                } else {
                    // takeFailure() clears the flag even when serversChanged wins, so a later poll
                    // will not fire onRecovered for the same outage.
                    Decision.Notify(
                        serversChanged = response.containsServersChanged,
                        recovered = takeFailure(),
                        message = response.containsMessage,
                    )
                }
            } catch (c: CentralClientError.Cancelled) {
                // A client-side cancel is NOT shutdown unless the LOOP was also
                // cancelled; otherwise it is retried after the backoff.
                coroutineContext.ensureActive()
                // This is reached only if ensureActive() did not throw. A cancelled loop leaves
                // here by rethrowing and never counts a failure.
                noteFailure()
                Decision.Retry(nextBackoff())
            } catch (c: CancellationException) {
                // A cancelled suspension — only genuine shutdown if the LOOP's
                // own context is cancelled too.
                coroutineContext.ensureActive()
                noteFailure()
                Decision.Retry(nextBackoff())
            } catch (e: CentralClientError.Unauthorized) {
                // Unauthorized is caught before the generic Exception branch, so it ends the loop
                // without counting a failure or advancing the backoff.
                Decision.Revoke
            } catch (e: Exception) {
                // This comes after the more specific catches because catch clauses are tried in
                // order; CancellationException is also an Exception.
                noteFailure()
                Decision.Retry(nextBackoff())
            }

        when (decision) {
            Decision.Revoke -> {
                fireRevoked()
                return false
            }

            Decision.StopSilently -> {
                return false
            }

            is Decision.Retry -> {
                // After the backoff the tick still returns true. loop() then skips the interval,
                // because nothing was marked answered.
                clock(decision.pause)
            }

            is Decision.Notify -> {
                // A servers change supersedes the recovery callback; a message
                // fires independently of both.
                if (decision.serversChanged) {
                    // Only one of onServersChanged and onRecovered fires for a given poll.
                    onServersChanged?.invoke()
                } else if (decision.recovered) {
                    onRecovered?.invoke()
                }
                if (decision.message) {
                    onMessage?.invoke()
                }
            }
        }
        return true
    }

    private suspend fun loop() {
        // Honor a cancel that raced the launch: never call ask() for a loop that
        // was already stopped.
        if (!coroutineContext.isActive) return
        while (tickOnce()) {
            // Only an answered poll earns the regular interval wait.
            if (interval > Duration.ZERO && takeAnswered()) clock(interval)
            // A stop() that landed while ask()/clock() was suspended must not
            // drive another poll.
            if (!coroutineContext.isActive) return
        }
    }

    private fun setCursor(c: Long) =
        synchronized(cursorLock) {
            val current = rawCursor
            // The cursor only moves forward. A null cursor adopts the first reply, and a reply
            // cursor equal to or below the current one is ignored.
            if (current == null || c > current) rawCursor = c
        }

    private var fired = false

    private fun fireRevoked() {
        val alreadyFired =
            synchronized(firedLock) {
                val was = fired
                fired = true
                was
            }
        // The callback runs outside firedLock. The flag is never reset, so onRevoked fires at most
        // once per engine, even across stop() and start().
        if (!alreadyFired) onRevoked?.invoke()
    }

    private val firedLock = Any()
}
