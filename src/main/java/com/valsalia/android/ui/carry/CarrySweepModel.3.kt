package com.valsalia.android.ui.carry

import com.valsalia.android.tunnel.TunnelState
import com.valsalia.core.logic.CarryResume
import com.valsalia.core.logic.CarrySweepHost
import com.valsalia.core.logic.NodeSweepPolicy
import com.valsalia.core.logic.ProviderGate
import com.valsalia.core.models.Server
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CarrySweepModel(
    private val scope: CoroutineScope,
    private val signedIn: () -> Boolean,
    private val launch: Launch,
    private val log: (String) -> Unit,
    /** The interval between two passes of the node sweep watch. */
    private val tick: Duration,
    private val now: () -> Instant,
    private val main: CoroutineDispatcher,
    private val io: CoroutineDispatcher,
    private val writes: CoroutineScope,
) {

    private var closed = false

    private var watch: Job? = null

    private var roadWatch: Job? = null

    /** Where the last sweep stopped, as the sweep policy remembers it. */
    private var lastSweepStamp: NodeSweepPolicy.Last? = null

    private var lastFleetSweepWasCutShort = false

    private var lastFleetSweepMeasuredNothing = false

    private var loaded = false

    /** The tunnel's current state, null until it has said something. */
    private var tunnelState: TunnelState? = null

    /** What the tunnel's saved state file last said. */
    private var tunnelFileWord: TunnelState? = null

    private var fleet: List<Server>? = null

    /** Said once per launch, not on every refused tick. */
    private var tunnelUnknownSaid = false

    /** Said once per launch, while the extension does the measuring. */
    private var extensionMeasuresSaid = false

    private var sweptForAWithheldSweep = false

    private var sweptForACutShortSweep = false

    private var leverHolds = false

    private var leverNoHour = false

    private var nodeCarryTask: Job? = null

    private var nodeCarryRefreshTask: Job? = null

    /**
     * Counts the refresh asks, so the completion of an older task does not clear
     * the state of a newer one.
     */
    private var nodeCarryRefreshGeneration = 0

    private var providerAnsweredAt: Instant? = null

    private var providerLookupFailedAt: Instant? = null

    fun noteServersLanded() {
        scope.launch(main) {
            fleet = withContext(io) { loadFleet() }
            readTheLevers()
            if (!askTheOwedRoad()) {
                considerNodeSweep()
            }
        }
    }

    fun refreshNodes(because: String? = null) {
        withTheLevers { considerNodeSweep(force = true, because = because, byHand = true) }
    }

    fun chooseWidth(width: Int) {
        // Clamps the width to 1 through 4, so 0 becomes 1 and 9 becomes 4; the clamped value is
        // the one both held and saved.
        val bounded = maxOf(1, minOf(width, 4))
        nodeCarryWidth = bounded
        // The held width changes at once, and only the save waits for the io dispatcher.
        writes.launch {
            withContext(io) { saveNodeCarryWidth(bounded) }
        }
    }

    fun close() {
        // A second close does nothing, so the carry is not cancelled twice.
        if (closed) {
            return
        }
        letThePreparationGo()
        cancelNodeCarry("the app's screen went away for good")
        closed = true
        watch?.cancel()
        watch = null
        roadWatch?.cancel()
        roadWatch = null
    }

    private fun startNodeSweepWatch() {
        // Only one watch loop runs at a time; later calls keep the existing one.
        if (watch != null) {
            return
        }
        watch = scope.launch(main) {
            while (isActive) {
                delay(tick)
                // Signed out skips this pass but keeps the loop alive for the next tick.
                if (!signedIn()) {
                    continue
                }
                readTheLevers()
                // A pass that asks the owed road does no provider refresh or sweep.
                if (askTheOwedRoad()) {
                    continue
                }
                if (mayAskTheProvider() && !providerResolving &&
                    (ProviderGate.isStale(providerAnsweredAt, now()) || providerLookupFailedAt != null)
                ) {
                    refreshProvider()
                }
                considerNodeSweep()
            }
        }
    }

    internal fun considerNodeSweep(
        force: Boolean = false,
        because: String? = null,
        providerJustAnswered: Boolean = false,
        byHand: Boolean = false,
    ) {
        // Before the fleet has loaded, or after close, nothing is logged either.
        if (closed || !loaded) {
            return
        }
        if (!signedIn()) {
            log("nodes: held \u2014 not signed in yet")
            return
        }
        if (debugHoldsEveryNode()) {
            sayTheLeverHolds()
            return
        }
        val tunnelState = this.tunnelState
        if (tunnelState == null) {
            holdForTheTunnel()
            return
        }
        if (tunnelState is TunnelState.Connecting) {
            log("nodes: held \u2014 a connect is under way, so nothing measured now is about either road")
            return
        }
        // The extension does the measuring here: a refresh by hand is passed on to it, and a sweep
        // from a tick is only held, with the log said once.
        if (CarrySweepHost.measurer(fleetSessionLive(tunnelState)) == CarrySweepHost.Tunnel) {
            if (byHand) {
                askTheExtensionToSweep(because ?: "Refresh")
                return
            }
            if (!extensionMeasuresSaid) {
                extensionMeasuresSaid = true
                log("nodes: held \u2014 the extension measures under this fleet session")
            }
            return
        }
        val decision = decide(force)
        if (!decision.shouldSweep) {
            log("nodes: held \u2014 " + decision.reason)
            return
        }
        // The held word already says no address answered /api/whoami, so asking again now would
        // only repeat that.
        if (decision.reason == "which network this is is not known yet" &&
            nodeCarryHeld == "No answer to /api/whoami from any address, so which network this is stays unknown and the fleet was not measured \u2014 nothing to file the result under"
        ) {
            return
        }
        val resumingACutShortSweep = decision.reason == "the last sweep never finished"
        val resumingAWithheldSweep = decision.reason == "the last sweep measured nothing"
        // The log reason comes first from leftover work, then from the caller's reason on a forced
        // sweep, and last from the policy.
        val leftover = CarryResume.leftover(decision.reason, carryWork, currentASN, fleet)
        val reason = leftover?.let { CarryResume.reason(it.size) }
            ?: (if (force) because else null)
            ?: decision.reason
        log(
            (if (reason == "which network this is is not known yet") "nodes: asking \u2014 " else "nodes: measuring \u2014 ") +
                reason
        )
        // A newer ask replaces an older refresh task, and the raised generation marks which one
        // owns the preparing state.
        nodeCarryRefreshTask?.cancel()
        val generation = ++nodeCarryRefreshGeneration
        carryPreparing = true
        // Started only after it is registered, so its completion always finds it.
        val task = scope.launch(main, start = CoroutineStart.LAZY) {
            runNodeSweep(
                providerJustAnswered,
                force,
                reason,
                generation,
                leftover,
                resumingACutShortSweep,
                resumingAWithheldSweep,
            )
        }
        task.invokeOnCompletion {
            // An older task that ends after a newer one began leaves the newer task's state alone.
            if (nodeCarryRefreshGeneration == generation) {
                nodeCarryRefreshTask = null
                carryPreparing = false
            }
        }
        nodeCarryRefreshTask = task
        task.start()
    }

    private suspend fun guardedSweep(body: suspend () -> Unit) {
        try {
            body()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("carry: not started \u2014 getting the run ready failed (" + e.javaClass.simpleName + ")")
            val nodeCarryTask = this.nodeCarryTask
            // The sweeping flag is cleared only when no carry run is alive to own it.
            if (nodeCarryTask == null || !nodeCarryTask.isActive) {
                this.nodeCarryTask = null
                isSweepingNodeCarry = false
            }
        }
    }

    /**
     * Holds only in a build where debugOnly is set, and only while the lever holds.
     */
    private fun debugHoldsEveryNode(): Boolean = debugOnly != null && leverHolds

    private fun sayTheLeverHolds() {
        // The flag lives on the launch, so this is said once per launch.
        if (launch.debugHeldSaid) {
            return
        }
        launch.debugHeldSaid = true
        log("nodes: held \u2014 a debug build measures only the nodes its lever names, and it names none: nothing is measured or asked")
    }

    private fun holdForTheTunnel() {
        if (tunnelUnknownSaid) {
            return
        }
        tunnelUnknownSaid = true
        log(
            if (tunnelFileWord?.claimsLiveProcess == true) {
                "nodes: held \u2014 the state file says a session is up, and this app has not heard the tunnel itself yet"
            } else {
                "nodes: held \u2014 this app has not heard the tunnel's word yet, and a session it cannot see is not measured beside"
            }
        )
    }

    private fun decide(force: Boolean): NodeSweepPolicy.Decision {
        fun ask(last: NodeSweepPolicy.Last?): NodeSweepPolicy.Decision = NodeSweepPolicy.decide(
            force,
            !launch.swept,
            isSweepingNodeCarry || carryPreparing,
            last,
            lastFleetSweepWasCutShort,
            sweptForACutShortSweep,
            lastFleetSweepMeasuredNothing,
            sweptForAWithheldSweep,
            false,
            currentASN,
            now(),
        )

        val decision = ask(lastSweepStamp)
        // The debug lever ignores the hour: hold only if the sweep would be held even with a fresh stamp.
        if (decision.shouldSweep && debugNoHour != null && leverNoHour) {
            val lastSweepStamp = this.lastSweepStamp
            // Asks again as if the last sweep had just stopped; if that would hold, only the hour
            // made this sweep due.
            if (!ask(lastSweepStamp?.copy(now())).shouldSweep) {
                return NodeSweepPolicy.Decision.Hold(decision.reason + " \u2014 the hour is not watched (debug lever)")
            }
        }
        return decision
    }
}
