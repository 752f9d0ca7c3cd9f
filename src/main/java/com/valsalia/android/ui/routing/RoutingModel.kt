package com.valsalia.android.ui.routing

import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.journal.Journal
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.dashboard.RoutingDrop
import com.valsalia.android.ui.dashboard.RoutingHost
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.config.SplitRoutes
import com.valsalia.core.models.PublicPlace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The Russian-routing tile's state, its sheet, and the chain that applies a mode change.
 *
 * The tile reaches the rest of the app only through [RoutingHost]; this model holds nothing but
 * what the sheet shows and the chain's own bookkeeping.
 *
 * **One chain at a time** ([chain]): a second change while the first is still running waits its
 * turn, and [epoch] lets a queued change drop itself after sign-out.
 *
 * **Owed.** A mode change while a session is coming up, or while a command is on its way, is owed
 * to that session: [owe] notes it, and [onTunnelState] settles it once the session is up.
 */
class RoutingModel(
    private val host: RoutingHost,

    private val central: CentralAccess,

    /** A scope that outlives the sheet. It runs the chain and the list reads. */
    private val scope: CoroutineScope,

    /** The cached list the sheet projects. */
    private val list: () -> SplitRoutes?,

    /** The device's API level, the projection's input. */
    val sdkInt: Int = Build.VERSION.SDK_INT,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {

    /** Whether the sheet is showing; [picked] is the mode it shows as picked. */
    var sheetOpen by mutableStateOf(false)
        private set

    var picked by mutableStateOf(RussianRouting.Everything)
        private set

    /**
     * Where this device is — the sheet's header, fetched when it opens. Null until the read
     * returns or while it cannot be had.
     */
    var place: PublicPlace? by mutableStateOf(null)
        private set

    /** The per-mode projection of the cached list. `null` only before the first read returns. */
    private var projections: Map<RussianRouting, RoutingFacts.Projection>? by mutableStateOf(null)

    /** Mode changes the chain is writing, or settling for a session, right now. */
    var changesInFlight by mutableIntStateOf(0)
        private set

    /** The session up, or null once it went down. */
    var lastUp: TunnelState.Connected? by mutableStateOf(null)
        private set

    /** A mode change is owed to the session once it is up. */
    private var owed = false

    /** Runs one change end to end, in order. */
    private val chain = Mutex()

    /** Advances on sign-out so that queued changes drop themselves. */
    private var epoch = 0

    private var placeJob: Job? = null

    init {
        // Erase the old switch's slot once.
        scope.launch {
            withContext(io) {
                try {
                    host.forgetShown()

                } catch (e: Exception) {

                    Log.w(TAG, "russian routing: the old switch's slot could not be erased (${e.javaClass.simpleName})")
                }
            }
        }
        // The store may already hold a list: read it up front.
        readList()
    }

    /** The sheet's rows, every mode. */
    val rows: List<RoutingFacts.SheetRow> get() = RoutingFacts.sheetRows(sdkInt)

    /** The projection under [mode], or `null` before the first read. */
    fun projected(mode: RussianRouting): RoutingFacts.Projection? = projections?.get(mode)

    /** The list changed: project it again. */
    fun noteListChanged() {
        readList()
    }

    private fun readList() {
        scope.launch {
            projections = withContext(io) {
                try {
                    RoutingFacts.project(list(), sdkInt)

                } catch (e: Exception) {

                    // An unreadable list projects as no list at all.
                    Log.w(TAG, "russian routing: the cached list could not be read (${e.javaClass.simpleName})")
                    // The fallback still yields a map, so projections is non-null after the first
                    // read even when it fails.
                    RoutingFacts.project(null, sdkInt)
                }
            }
        }
    }

    /** Open the sheet and fetch where this device is. Opening while open does nothing. */
    fun openSheet() {
        if (sheetOpen) return
        // Seeded from the mode in force on every open, so a pick discarded earlier never shows
        // again.
        picked = host.russianRouting
        sheetOpen = true
        placeJob?.cancel()
        val asked = epoch
        placeJob = scope.launch {
            val found = try {
                withContext(io) { central.call { it.whoamiPlace() } }

            } catch (e: CancellationException) {
                // Cancellation is passed on, so a cancelled fetch is neither logged nor turned
                // into a null place.
                throw e

            } catch (e: Exception) {
                // A failed read hides the header for this open and nothing else.
                Log.i(TAG, "russian routing: where this device is could not be read (${e.javaClass.simpleName}); no header")
                null
            }
            // A read from before a sign-out is dropped, and a failed read leaves the earlier place
            // as it was.
            if (asked == epoch && found != null) place = found
        }
    }

    /** A row was picked; only an enabled row takes. */
    fun pick(mode: RussianRouting) {
        if (!sheetOpen) return
        // A mode without a row, or whose row is disabled at this sdkInt, leaves the pick
        // unchanged.
        if (rows.firstOrNull { it.mode == mode }?.enabled == true) picked = mode
    }

    /** Done: the sheet closes and the pick is applied. */
    fun done() {
        if (!sheetOpen) return
        sheetOpen = false
        placeJob?.cancel()
        choose(picked)
    }

    /** The sheet closes and the pick is discarded. */
    fun dismissSheet() {
        sheetOpen = false
        placeJob?.cancel()
    }

    /**
     * Apply [mode]. Re-asking for the mode already in force neither writes nor touches a session.
     * Otherwise the chain runs: write → move the selection → await the split check → redial.
     */
    fun choose(mode: RussianRouting) {
        val asked = epoch
        // Counted from the request on: a change queued behind another one is still in flight.
        changesInFlight++
        scope.launch {
            try {
                chain.withLock { chooseLocked(mode, asked) }

            } finally {
                // A change that outlived a sign-out skips the decrement, since onSignedOut already
                // reset the count to 0; decrementing would push it below zero.
                if (asked == epoch) changesInFlight--
            }
        }
    }

    private suspend fun chooseLocked(mode: RussianRouting, asked: Int) {
        // Sign-out while this waited in line: dropped.
        if (asked != epoch || mode == host.russianRouting) return

        if (!keep { host.writeRussianRouting(mode) }) {

            Journal.say(TAG, "russian routing: ${mode.rawValue} could not be kept; the mode stays ${host.russianRouting.rawValue}", priority = Log.WARN)
            return
        }

        // Sign-out during the write: nothing more is told or sent.
        if (asked != epoch) return

        host.russianRoutingKept(mode)

        Journal.say(TAG, "russian routing → ${mode.rawValue}")

        // With no session and no command there is nothing to redial; only a session already
        // connecting is owed a check.
        if (!host.tunnelUp && !host.commandInFlight) {
            // A session on its way up is checked once it is up.
            if (host.connecting) {
                owe("a session is on its way up")
            }
            return
        }

        // The selection follows the new mode even when the redial is then owed rather than done.
        host.moveSelectionUnder(mode)

        // The command's session reaches onTunnelState, which settles the change once it is up.
        if (host.commandInFlight) { owe("a command is on its way"); return }

        host.awaitSplitCheck()

        if (asked != epoch) return

        if (host.commandInFlight) { owe("a command went out"); return }

        if (!host.tunnelUp) {
            Journal.say(TAG, "russian routing changed and the session went down meanwhile — the next connect reads the mode")
            return
        }

        // This redial carries the mode, so nothing stays owed.
        owed = false
        Journal.say(TAG, "russian routing changed with a session up — redialling")
        host.redial("the routing mode changed under the session", drop(mode))
    }

    private fun owe(why: String) {
        owed = true
        Journal.say(TAG, "russian routing changed while $why — the session is checked against it once it is up")
    }

    /** A tunnel state reached the tile: note the session, settle an owed change once it is up. */
    fun onTunnelState(state: TunnelState) {
        when (state) {
            is TunnelState.Connected -> lastUp = state

            is TunnelState.Disconnected, is TunnelState.Error -> {
                lastUp = null

                // A session that died without a command on its way drops what it was owed.
                if (!host.commandInFlight) owed = false
            }

            is TunnelState.Connecting -> Unit
        }

        // Settling goes through the chain, so it waits behind any change still being written.
        if (owed && state is TunnelState.Connected && !host.commandInFlight) {
            val asked = epoch
            changesInFlight++
            scope.launch {
                try {
                    chain.withLock { settleOwed(state, asked) }

                } finally {
                    // Same rule as in choose: only a change from the current epoch gives back its
                    // count.
                    if (asked == epoch) changesInFlight--
                }
            }
        }
    }

    private suspend fun settleOwed(up: TunnelState.Connected, asked: Int) {
        // Checked again under the lock: an earlier change in the chain may have redialled and
        // cleared owed, or a command may have gone out while this waited.
        if (asked != epoch || !owed || host.commandInFlight) return
        val routing = host.russianRouting

        // Consumed whatever follows: a failed check redials once.
        owed = false

        val carried = RoutingFacts.askedOf(up)
        val agrees = carried == routing
        // A session carrying the chosen mode still redials when host.liveAdmitted is false.
        val redial = !agrees || !host.liveAdmitted

        if (!redial) {
            Log.i(TAG, "russian routing: the session up carries ${routing.rawValue}, as chosen during the dial — nothing more")
            return
        }

        host.moveSelectionUnder(routing)

        host.awaitSplitCheck()

        // The split check suspends: sign-out, a command or a dropped session meanwhile each end
        // the settle without a redial.
        if (asked != epoch || host.commandInFlight || !host.tunnelUp) return

        Journal.say(TAG, "russian routing: the session up does not carry ${routing.rawValue}, chosen during the dial — redialling once")
        host.redial("the routing mode changed during the dial", drop(routing))
    }

    /** The words shown when the mode asked leaves no server. */
    private fun drop(mode: RussianRouting) = RoutingDrop(
        if (mode == RussianRouting.OnlyRussia) "No Russian node in your fleet. Change Russian routing on the Routing tile to see the rest." else "No servers",
        "Choose a node first.",
    )

    /** Write through, reporting whether the store accepted it; cancellation is passed on. */
    private suspend fun keep(write: () -> Unit): Boolean = withContext(io) {
        try {
            write()
            true

        } catch (e: CancellationException) {
            // Cancellation is not counted as a refused write; it ends the chain instead.
            throw e

        } catch (e: Exception) {

            Log.w(TAG, "russian routing: the store refused a write (${e.javaClass.simpleName})")
            false
        }
    }

    /**
     * Sign-out: the sheet is shut and emptied, the place fetch is cancelled, and [epoch] drops
     * what is already queued.
     */
    fun onSignedOut() {
        // Every change queued or running holds the old epoch, so each one returns at its next
        // check and leaves changesInFlight alone.
        epoch++
        changesInFlight = 0
        owed = false
        lastUp = null
        placeJob?.cancel()
        placeJob = null
        sheetOpen = false
        place = null
        picked = RussianRouting.Everything
    }

    private companion object {
        const val TAG = "ValsaLiaUI"
    }
}
