package com.valsalia.android.events

import android.util.Log
import com.valsalia.core.client.CentralClient
import com.valsalia.core.client.CentralClientError
import com.valsalia.core.engines.EventsEngine
import com.valsalia.core.models.EventsResponse
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The events loop: holds the [EventsEngine], starts and stops it, and keeps
 * its cursor across restarts.
 */
class EventsLoop(
    private val scope: CoroutineScope,
    private val client: suspend () -> CentralClient,
    private val onRevoked: suspend () -> Unit,
    private val onServersChanged: suspend (String) -> Unit,
    /** Called when the engine reports a message. */
    private val onMessage: (suspend () -> Unit)? = null,
) {
    /**
     * This lock guards engine, cursor and made.
     */
    private val lock = Any()
    private var engine: EventsEngine? = null

    /** The resume cursor across (re)starts. */
    private var cursor: Long? = null

    /**
     * How many engines the loop has started over its life — numbers the
     * engines in the log lines.
     */
    private var made = 0

    /** Whether an engine is running. */
    val running: Boolean get() = synchronized(lock) { engine != null }

    /** How many engines the loop has started over its life. */
    val engines: Int get() = synchronized(lock) { made }

    /**
     * A scope of its own for the engine, with a handler that logs an
     * exception the engine raises instead of leaving it uncaught.
     */
    private val engineScope = CoroutineScope(
        scope.coroutineContext + Dispatchers.Default +
            CoroutineExceptionHandler { _, e ->
                Log.w(TAG, "events: the loop ended on ${e::class.java.simpleName}")
            },
    )

    /**
     * A second start() while an engine runs does nothing and does not count towards made.
     */
    fun start(): Unit = synchronized(lock) {
        if (engine != null) return
        made += 1
        val cursor = this@EventsLoop.cursor
        val created = EventsEngine(
            every = askEvery,
            initialCursor = cursor,
            ask = { since -> ask(since) },
        )
        // A revoked event or a 401 on the poll: the engine has ended, and the
        // revocation is forwarded from a fresh coroutine on the caller's scope.
        created.onRevoked = {
            ended(created)
            scope.launch { Log.i(TAG, "events: this device was revoked (a revoked event or a 401 on the poll)"); onRevoked() }
        }
        created.onServersChanged = { scope.launch { onServersChanged("events: servers_changed") } }
        // The poll answered again after failing.
        created.onRecovered = { scope.launch { onServersChanged("events: the poll answered again after failing") } }
        // Callbacks are launched, not called, so the engine's coroutine never waits on them.
        onMessage?.let { cb -> created.onMessage = { scope.launch { cb() } } }
        engine = created
        Log.i(TAG, "events: engine $made starts from ${if (cursor == null) "now" else "cursor $cursor"}")
        created.start(engineScope)
    }

    /**
     * Stop and drop the running engine, keeping its cursor for the next
     * [start].
     */
    fun stop(): Unit = synchronized(lock) {
        val e = engine ?: return
        e.stop()
        // The cursor is read only after e.stop(), so it includes whatever the engine last
        // answered.
        cursor = reached(e)
        engine = null
        Log.i(TAG, "events: engine $made stopped at ${cursor?.let { "cursor $it" } ?: "no cursor"}")
    }

    /**
     * The engine ended on its own — stop() did not run, and the dead object
     * may already have been replaced by a later start(). Keep its cursor and
     * drop it only if it is still the one installed.
     */
    private fun ended(which: EventsEngine): Unit = synchronized(lock) {
        // A superseded engine can still end on its own after stop() and a later start(). Only the
        // installed one may be cleared, or the newer engine would be dropped and its cursor
        // overwritten.
        if (engine !== which) return
        cursor = reached(which)
        engine = null
        Log.i(TAG, "events: engine $made ended on its own at ${cursor?.let { "cursor $it" } ?: "no cursor"}")
    }

    /**
     * The further of the kept cursor and the one the engine answered (see
     * [EventsEngine.answeredCursor]).
     */
    private fun reached(which: EventsEngine): Long? {
        val mine = cursor
        val theirs = which.answeredCursor ?: return mine
        // The cursor never moves backwards: kept 40 and answered 35 gives 40, while no kept cursor
        // and answered 35 gives 35.
        return if (mine == null || theirs > mine) theirs else mine
    }

    /**
     * Stop the engine and forget the cursor, so the next engine starts from
     * now.
     */
    fun reset() {
        // The cursor is cleared after stop(), because stop() writes the engine's cursor back.
        stop()
        synchronized(lock) { cursor = null }
    }

    private suspend fun ask(since: Long?): EventsResponse {
        // The request names the resume point; "now" means no cursor.
        Log.i(TAG, "events: polling from ${since?.let { "cursor $it" } ?: "now"}")
        // The CancellationException branch must come before the Exception one, since it is a
        // subclass and would otherwise be logged as a failure kind.
        val response = try {
            client().askEvents(since)
        } catch (e: CancellationException) {
            // CentralClientError.Cancelled is itself a CancellationException, so it is rethrown
            // unchanged as the poll's own cancellation.
            if (e is CentralClientError.Cancelled) {
                Log.i(TAG, "events: the poll ended — ${if (coroutineContext.isActive) "cancelled" else "stopped"}")
                throw e
            }
            // Any other cancellation: rethrown as is if this coroutine was
            // cancelled, otherwise surfaced as a transport error.
            coroutineContext.ensureActive()
            Log.i(TAG, "events: the poll was cancelled from inside (${e.javaClass.simpleName}); asked again after the backoff")
            // As a Transport error, a cancellation from inside the client is not taken for the end
            // of this coroutine.
            throw CentralClientError.Transport("the poll was cancelled from inside (${e.javaClass.simpleName})")
        } catch (e: Exception) {
            // Log only the kind of failure, then pass it on to the engine.
            Log.i(TAG, "events: the poll ended — ${kindOf(e)}")
            throw e
        }
        Log.i(
            TAG,
            "events: answered — cursor ${response.cursor}, ${response.events.size} event(s)${
                response.events.map { it.type }.distinct().joinToString(", ").let { if (it.isEmpty()) "" else " ($it)" }
            }",
        )
        return response
    }

    /** The kind of an ending, never its text. */
    private fun kindOf(e: Exception): String = when (e) {
        is CentralClientError.Unauthorized -> "401"
        is CentralClientError.Server -> "status ${e.statusCode}"
        is CentralClientError.Transport -> "a transport failure"
        is CentralClientError.Decoding -> "an answer that does not decode"
        else -> e::class.java.simpleName
    }

    /**
     * askEvery is read only in start(), so changing it affects the next engine, not the running
     * one.
     */
    companion object {
        private const val TAG = "ValsaLiaEvents"

        /** The default ask-every an engine starts with. */
        val EVENTS_ASK_EVERY: Duration = 60.seconds

        /** The ask-every the next engine starts with. */
        @Volatile
        internal var askEvery: Duration = EVENTS_ASK_EVERY
    }
}
