package com.valsalia.android.tunnel

import com.valsalia.android.central.CentralEndpoint
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.models.ExtensionDoorNote
import java.time.Instant
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class TunnelController(
    private val host: TunnelHost,
    private val instant: () -> Instant,
    private val clock: () -> Long,
    private val sweep: SessionSweepHands? = null
) {
    /**
     * SupervisorJob keeps one failed round from cancelling the other rounds on this scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("tunnel"))

    /**
     * The newest ask that is still open; only it may write to the door log.
     * Guarded by [doorLock].
     */
    private var doorAsk: ProviderAsk? = null

    /** One lock for the door log and the asks that write to it. */
    private val doorLock = Any()

    /**
     * One question put to the provider. Asks stack: a newer ask takes over the door log, and
     * closing it hands the log back to the newest earlier ask that is still open.
     */
    private inner class ProviderAsk(
        /** Runs with the ask's number, the reason it was asked and the sweep hands. */
        val answered: suspend (question: Long, offered: String, budget: SessionSweepHands) -> Unit
    ) {
        /** Numbers each round, so late answers can tell whether they still belong to one. */
        private var askNumber: Long = 0L

        /** The running round, if any. */
        private var askTask: Job? = null

        /** Guards [askNumber], [askTask] and [askOpen]; held only for bookkeeping. */
        private val askLock = Any()

        /** Cleared by [close]; once false nothing of this ask may run or write. */
        private var askOpen = true

        /** The ask that held the door log before this one. */
        private var before: ProviderAsk? = null

        // Registers this ask as the door log's owner and clears the log.
        init {
            // Lock order is doorLock then askLock, here, in heard and in close. No code takes
            // doorLock while holding askLock.
            synchronized(doorLock) {
                // Closed asks are skipped, so the log never falls back to one that has been
                // closed.
                before = openAsk(doorAsk)
                doorAsk = this@ProviderAsk
                sweep?.doors?.clear()
            }
        }
        val isOpen: Boolean get() = synchronized(askLock) { askOpen }

        /** Follows the chain back to the first ask that is still open. */
        private fun openAsk(from: ProviderAsk?): ProviderAsk? {
            var ask = from
            while (ask != null && !ask.isOpen) ask = ask.before
            return ask
        }

        /**
         * Starts a round after [settle], replacing any running one. With [numbered] set, the
         * round only runs if that is still the current number.
         */
        fun ask(why: String, settle: Duration, numbered: Long? = null) {
            // Without sweep hands no round is ever started.
            val budget = sweep ?: return
            val next: Job?
            synchronized(askLock) {
                if (!askOpen) return
                // A numbered ask only repeats the current round
                if (numbered != null && numbered != askNumber) return
                // An unnumbered ask starts a new round. Bumping the number makes any older round
                // fail isCurrent even if its cancel lands late.
                if (numbered == null) askNumber += 1
                val asking = askNumber
                next = askTask
                askTask =
                    scope.launch(Dispatchers.IO + CoroutineName("provider ask") + inherited()) {
                        delay(settle)
                        if (stillWanted(asking)) answered(asking, why, budget)
                    }
            }
            // The old round is cancelled outside askLock, after its replacement is in place.
            next?.cancel()
        }

        /** Cancels the running round and moves the number on; null once closed. */
        fun retire(): Long? {
            val next: Job?
            val retired: Long
            synchronized(askLock) {
                if (!askOpen) return null
                // Moving the number on makes in-flight answers of the old round fail isCurrent.
                // The returned number is now current, so ask(numbered = retired) would still run.
                askNumber += 1
                retired = askNumber
                next = askTask
                askTask = null
            }
            next?.cancel()
            return retired
        }

        /** Whether round [number] is still current and the calling coroutine still active. */
        suspend fun stillWanted(number: Long): Boolean {
            // Checked after the settle delay, since a replaced round may wake before its cancel
            // takes effect.
            return isCurrent(number) && coroutineContext.isActive
        }

        /** Records an answered door, if this ask still owns the log and round [number] is current. */
        fun heard(
            number: Long,
            door: CentralEndpoint.AnsweredDoor,
            ask: ExtensionDoorNote.Ask,
            since: Long
        ) {
            val hands = sweep ?: return
            val doors = hands.doors ?: return
            synchronized(doorLock) {
                // The ownership check and the write stay under one lock.
                if (doorAsk !== this@ProviderAsk || !isCurrent(number)) return
                // since and clock() are both milliseconds. For example, since 1500 ms before now
                // gives 1.5 seconds.
                val now = clock()
                doors.write(
                    // Elapsed time in seconds.
                    ExtensionDoorNote(
                        door.host,
                        door.port,
                        door.network,
                        ask,
                        (now - since).toDouble() / 1000.0,
                        Instant.ofEpochMilli(now)
                    )
                )
            }
        }

        fun isCurrent(number: Long): Boolean = synchronized(askLock) { askOpen && askNumber == number }

        fun close() {
            val next: Job?
            synchronized(askLock) {
                // Cleared first, so isCurrent and stillWanted fail for this ask from here on.
                askOpen = false
                next = askTask
                askTask = null
            }
            next?.cancel()
            // askLock is already released here, which keeps the doorLock-then-askLock order.
            synchronized(doorLock) {
                // Hand the log back to the newest earlier ask that is still open.
                val fallback = openAsk(before)
                before = null
                // Closing an ask that no longer owns the log leaves the owner's entries alone.
                if (doorAsk === this@ProviderAsk) {
                    doorAsk = fallback
                    sweep?.doors?.clear()
                }
            }
        }
    }

    /** The Russian routing asked for, the list it routes, and whether that list was refused. */
    private class Routing(val asked: RussianRouting, val russian: List<String>, val listRefused: Boolean = false) {
        /**
         * Shows only the list's size, not its entries.
         */
        override fun toString(): String = "Routing(asked=${asked.rawValue}, listed=${russian.size}, refused=$listRefused)"

        /** The same ask with its list dropped and marked refused. */
        fun refused(): Routing = Routing(asked, emptyList(), listRefused = true)

        companion object {
            /** Everything routed, with no list. */
            val EVERYTHING = Routing(RussianRouting.Everything, emptyList())
        }
    }
}
