package com.valsalia.android.ui.carry

import com.valsalia.android.tunnel.TunnelState
import com.valsalia.core.engines.CarryReportQueue
import com.valsalia.core.logic.CarrySweepHost
import com.valsalia.core.logic.NodeCarryMemory
import com.valsalia.core.logic.NodeCarryUnit
import com.valsalia.core.logic.NodeSweepPolicy
import com.valsalia.core.logic.ProviderGate
import com.valsalia.core.models.NodeCarrySweep
import java.time.Instant
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CarrySweepModel(
    private val scope: CoroutineScope,
    private val reports: CarryReportQueue?,
    private val launch: Launch,
    internal val log: (String) -> Unit,
    internal val now: () -> Instant,
    /** Where UI state mutates. */
    internal val main: CoroutineDispatcher,
    /** Where the memory's disk work runs. */
    private val io: CoroutineDispatcher,
    /** The scope the memory writes run on. */
    internal val writes: CoroutineScope,
) {
    private var carryMemoryEpoch: Long = 0L
    private var carryMemorySaveTask: Job? = null
    private var carryNoProviderSaid = false
    private var carryUnitsRemembered = 0
    private var closed = false
    private var extensionMeasuresSaid = false
    private var lastFleetSweepMeasuredNothing = false
    private var lastFleetSweepWasCutShort = false
    private var lastSweepStamp: NodeSweepPolicy.Last? = null
    private var loaded = false
    internal var nodeCarryRefreshGeneration = 0
    internal var nodeCarryRefreshTask: Job? = null
    internal var providerAnsweredAt: Instant? = null
    internal var providerLookupFailedAt: Instant? = null
    private var tunnelState: TunnelState? = null
    private var tunnelSweepDrawn: String? = null
    private var carryOrderRTT: Map<Long, Int> = emptyMap()
    private val carryMemoryToFile = ArrayList<NodeCarryMemory.Batch>()

    /** Rechecks one node: waits for the provider's answer, then measures the node under the sweep
     *  guard. Held while the tunnel is unknown or moving, while the extension measures under this
     *  fleet session, or while a fleet sweep runs. */
    private fun recheck(id: Long) {
        // Nothing is rechecked before the memory has been read or after the model is closed.
        if (closed || !loaded) return
        if (debugHoldsEveryNode()) return sayTheLeverHolds()
        val tunnelState = this.tunnelState
            ?: return holdForTheTunnel()
        if (CarrySweepHost.measurer(fleetSessionLive(tunnelState)) == CarrySweepHost.Tunnel) {
            log("nodes: held — the extension measures under this fleet session; " +
                "one node is rechecked with no tunnel up")
            return
        }
        if (tunnelState is TunnelState.Connecting) {
            log("nodes: held — the tunnel is moving, " +
                "the recheck waits for the next Refresh")
            return
        }
        if (isSweepingNodeCarry || carryPreparing) {
            log("nodes: held — a fleet sweep is running; " +
                "the recheck waits for it")
            return
        }
        // Replace, never stack: the generation identifies the job that may reopen the seat when it finishes.
        nodeCarryRefreshTask?.cancel()
        // Taken before launch so the completion handler compares against the number this job was
        // given.
        val generation = ++nodeCarryRefreshGeneration
        // Started lazily so the completion handler is attached and the handle is stored before the
        // body can run, even when the job finishes at once.
        val task = scope.launch(main, start = CoroutineStart.LAZY) {
            // A new lookup starts only when none is running and the last answer is stale or the
            // last lookup failed.
            if (!providerResolving &&
                (ProviderGate.isStale(providerAnsweredAt, now()) || providerLookupFailedAt != null)) {
                refreshProvider()
            }
            // Join an answer already flying rather than deciding first.
            while (providerResolving) delay(100.milliseconds)
            val verdict = ProviderGate.decide(currentASN, false, providerAnsweredAt, providerLookupFailedAt, now())
            if (verdict !is ProviderGate.Verdict.Proceed) {
                log("nodes: recheck not started \u2014 This node was not measured: no answer to /api/whoami from any address, so which network this is stays unknown and there is nothing to file the result under")
                if (nodeCarryHeld != "No answer to /api/whoami from any address, so which network this is stays unknown and the fleet was not measured \u2014 nothing to file the result under") {
                    nodeCarryHeld = "This node was not measured: no answer to /api/whoami from any address, so which network this is stays unknown and there is nothing to file the result under"
                }
                return@launch
            }
            guardedSweep { sweepOneNode(id) }
        }
        // Only the newest recheck may reopen the seat when it completes.
        task.invokeOnCompletion {
            // A recheck cancelled by a newer one still completes; this check keeps it from
            // clearing the newer job's handle or seat.
            if (nodeCarryRefreshGeneration == generation) {
                nodeCarryRefreshTask = null
                carryPreparing = false
            }
        }
        nodeCarryRefreshTask = task
        task.start()
    }

    /**
     * The trash: clears the measured memory on disk and, when that worked, everything drawn from it,
     * then measures again from nothing. When the clear fails, what stayed on disk is adopted back.
     */
    fun forgetNodeMemory() {
        if (closed) return
        if (!loaded) {
            log("nodes: the memory is still being read \u2014 nothing was cleared; the trash asks again once it is")
            return
        }
        cancelNodeCarry("the memory was cleared by hand")
        // Counted before the clear so the log can say how many records were forgotten.
        val providers = nodeCarrySweepsByASN.size
        scope.launch(main) {
            val cleared = withContext(io) { clearCarryMemory() }
            // Read back whether or not the clear worked; keepCarryUnits drops units from any pass
            // whose epoch differs from this one.
            carryMemoryEpoch = withContext(io) { carryMemoryCurrentEpoch() }
            // Unfiled batches are dropped in both outcomes.
            carryMemoryToFile.clear()
            if (cleared) {
                nodeCarrySweepsByASN = emptyMap()
                nodeCarrySweep = null
                lastFinishedCarryPicture = null
                lastSweepStamp = null
                lastFleetSweepWasCutShort = false
                carryWork = null
                lastFleetSweepMeasuredNothing = false
                nodeCarryHeld = null
                fleetSilence = null
                carryOrderRTT = emptyMap()
                log("nodes: memory cleared by hand \u2014 " + providers +
                    " provider record(s) forgotten, measuring again from nothing")
                considerNodeSweep(force = true, reason = "the memory was cleared by hand", fromNothing = true)
                return@launch
            }
            log("nodes: the memory could not be cleared \u2014 what stayed on disk is kept, and nothing is measured afresh")
            // The clear failed, so what stayed on disk is adopted back.
            adoptTheFiledCarryMemory()
        }
    }

    /**
     * Clears everything measured under the outgoing account from the screen and from the carry
     * engine, and reads a fresh memory epoch back.
     */
    fun onSignedOut() {
        letThePreparationGo()
        cancelNodeCarry("the account was signed out")
        tunnelSweepRunning = false
        tunnelSweepDrawn = null
        extensionMeasuresSaid = false
        nodeCarrySweep = null
        lastFinishedCarryPicture = null
        lastSweepStamp = null
        lastFleetSweepWasCutShort = false
        carryWork = null
        lastFleetSweepMeasuredNothing = false
        fleetSilence = null
        nodeCarryHeld = null
        nodeCarrySweepsByASN = emptyMap()
        carryMemoryToFile.clear()
        // Reports queued under the outgoing account are dropped with the rest.
        reports?.clear()
        // No pass in flight matches this epoch until the new one is read back.
        carryMemoryEpoch = Long.MIN_VALUE
        writes.launch { carryMemoryEpoch = withContext(io) { carryMemoryCurrentEpoch() } }
    }

    /** Remembers the units of a pass still in the current memory epoch; returns how many were kept. */
    private fun keepCarryUnits(units: List<NodeCarryUnit>, of: NodeCarrySweep, pass: Pass): Int {
        // An empty pass, or one begun under an older memory epoch, keeps nothing and returns 0.
        if (units.isNotEmpty() && pass.memoryEpoch == carryMemoryEpoch) {
            val remembered = rememberCarryUnits(units, of, pass.memoryEpoch)
            // Only full passes are reported.
            if (pass.only == null) {
                reports?.enqueueAll(units, pass.sweepID, pass.networkType, pass.origin)
            }
            return remembered
        }
        return 0
    }

    private fun rememberCarryUnits(units: List<NodeCarryUnit>, of: NodeCarrySweep, epoch: Long): Int {
        val asn = of.asn
        // With no provider there is no key to file under; this is said once per model.
        if (asn == null) {
            if (!carryNoProviderSaid) {
                carryNoProviderSaid = true
                log("carry: not remembered \u2014 no provider is known for this road yet")
            }
            return 0
        }
        val batch = NodeCarryMemory.Batch(asn, units, of.network, of.reason, of.width, epoch)
        nodeCarrySweepsByASN = nodeCarrySweepsByASN +
            (asn to NodeCarryMemory.file(batch, nodeCarrySweepsByASN[asn], now()))
        carryMemoryToFile.add(batch)
        scheduleCarryMemorySave()
        carryUnitsRemembered += units.size
        return units.size
    }

    /** Files the remembered batches one second after the last one arrived. */
    private fun scheduleCarryMemorySave() {
        // Each new batch restarts the wait; batches at 0 s, 0.5 s and 0.9 s give one save near 1.9
        // s.
        carryMemorySaveTask?.cancel()
        carryMemorySaveTask = writes.launch {
            delay(1.seconds)
            // Cleared before filing, so a batch that arrives during the write starts its own save
            // instead of cancelling this one.
            carryMemorySaveTask = null
            fileCarryMemory()
        }
    }
}
