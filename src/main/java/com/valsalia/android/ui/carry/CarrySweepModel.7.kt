package com.valsalia.android.ui.carry

import com.valsalia.android.store.CarryMemoryStore
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.core.logic.CarryCutPicture
import com.valsalia.core.logic.CarryResume
import com.valsalia.core.logic.CarryWork
import com.valsalia.core.logic.NodeSweepPolicy
import com.valsalia.core.models.NodeCarryStepResult
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server
import com.valsalia.core.models.TunnelCarrySweep
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The node carry sweep: cancelling an in-flight sweep and settling what it
 * measured, and drawing the tunnel extension's sweep as this screen's picture.
 */
class CarrySweepModel(
    private val scope: CoroutineScope,
    internal val log: (String) -> Unit,
    internal val main: CoroutineDispatcher,
    private val io: CoroutineDispatcher,
    internal val writes: CoroutineScope,
) {
    private var carryMemoryEpoch = 0L
    private var carryPassTable: NodeCarrySweep? = null
    private var carryResuming: Set<Long>? = null
    private var carryRunIsSingleNode = false
    private var carryRunTable: NodeCarrySweep? = null
    private var carryUnitsRemembered = 0
    private var closed = false
    private var extensionMeasuresSaid = false
    private var lastFleetSweepWasCutShort = false
    private var lastSweepStamp: NodeSweepPolicy.Last? = null
    private var loaded = false

    /**
     * The in-flight sweep's task and run id — the id is bumped on cancel so
     * the cancelled run is told apart from a newer one.
     */
    private var nodeCarryTask: Job? = null
    private var nodeCarryGeneration = 0

    internal var nodeCarryRefreshGeneration = 0
    internal var nodeCarryRefreshTask: Job? = null
    private var sweptForACutShortSweep = false
    private var tunnelState: TunnelState? = null

    /** Id of the tunnel word last drawn on the picture. */
    private var tunnelSweepDrawn: String? = null

    /** Asks the extension to sweep; the callback gets its answer, or null. */
    private var tunnelSweepLine: ((String, (String?) -> Unit) -> Unit)? = null

    /** Serialises reading and drawing the tunnel's sweep. */
    private val drawing = Mutex()

    /** What the persisted memory holds as the latest tunnel word, and its epoch. */
    private class TunnelWord(memory: CarryMemoryStore, fleet: List<Server>) {
        val word = memory.tunnelCarrySweep
        val epoch = memory.carryMemoryEpoch
        val fleet = fleet
    }

    /**
     * Cancels an in-flight node sweep and settles what it measured: the
     * leftovers of the pass are shown and filed, and a cut-short fleet
     * sweep's leftovers become carry work that is still owed.
     */
    internal fun cancelNodeCarry(because: String) {
        // This flush runs before the null check, so the memory is flushed even when no sweep is in
        // flight.
        flushCarryMemoryNow()
        val task = nodeCarryTask ?: return
        val swept = carryUnitsRemembered
        log("carry: stopped — $because; $swept steps already in the memory")
        task.cancel()
        nodeCarryTask = null
        nodeCarryGeneration++
        isSweepingNodeCarry = false
        val cancelled = NodeCarryStepResult.skipped("the sweep was cancelled")
        // The pass table is preferred; without one, the shown sweep is settled instead.
        val table = carryPassTable ?: nodeCarrySweep
        carryPassTable = null
        table?.settlingLeftovers(cancelled)?.let { settled ->
            val rankedByNeed = !carryRunIsSingleNode && carryResuming == null
            nodeCarrySweep = CarryCutPicture.shown(settled, lastFinishedCarryPicture, rankedByNeed)
            CarryCutPicture.filed(settled, rankedByNeed)?.let { evidence ->
                val epoch = carryMemoryEpoch
                writes.launch {
                    withContext(io) { forgetSettledBlockings(evidence); filePicture(evidence, epoch) }
                }
            }
        }
        // What the cut-short fleet sweep was measuring is still owed.
        if (!carryRunIsSingleNode) {
            lastFleetSweepWasCutShort = true
            carryRunTable?.settlingLeftovers(cancelled)?.let { leftovers ->
                carryWork = if (carryResuming != null) carryWork?.paying(leftovers) else CarryWork.owed(leftovers)
            }
        }
        carryRunTable = null
        carryResuming?.let { resuming ->
            val progressed = CarryResume.progressed(resuming, carryWork)
            // For example, resuming {1, 2, 3} with {2, 5} still remaining gives 1 of 3 unfinished.
            val unfinished = carryWork?.remaining?.intersect(resuming)?.size ?: 0
            // A resume cut without progress spends its retry.
            sweptForACutShortSweep = !progressed
            log(
                "carry: the resume was cut with $unfinished of ${resuming.size} nodes unfinished" +
                    if (progressed) " — another may follow" else " — no progress, the retry is spent"
            )
        }
        // Cleared so the next sweep is not taken for a resume.
        carryResuming = null
    }

    private fun stopCarrySweepForAConnect() {
        nodeCarryRefreshTask?.cancel()
        nodeCarryRefreshTask = null
        cancelNodeCarry(because = "a connect started, and what it measures next would be a different road")
    }

    /** Stops a running sweep or its preparation before a dial. */
    fun stopTheSweepForADial() {
        // Guarded so that an idle model neither flushes memory nor logs a stop.
        if (nodeCarryTask != null || nodeCarryRefreshTask != null) stopCarrySweepForAConnect()
    }

    /** Kills the preparation, outdates its verdict and clears the preparing flag. */
    private fun letThePreparationGo() {
        nodeCarryRefreshTask?.cancel()
        nodeCarryRefreshTask = null
        // Bumping the generation marks a preparation that finishes later as stale.
        nodeCarryRefreshGeneration++
        carryPreparing = false
    }

    /** Hands a sweep to the extension; with no line to it, that counts as no answer. */
    private fun askTheExtensionToSweep(because: String) {
        log("nodes: $because — handed to the extension, which measures under this fleet session")
        val line = tunnelSweepLine
        if (line == null) {
            extensionAnswered(null)
            return
        }
        // The answer may arrive on any thread; it is handled on main.
        line(because) { answer ->
            scope.launch(main) { extensionAnswered(answer) }
        }
    }

    internal fun extensionAnswered(answer: String?) {
        log("nodes: the extension answered ${answer?.let { "\"$it\"" } ?: "nothing"}")
        if (answer == null && !closed) {
            val state = tunnelState
            if (state != null && fleetSessionLive(state)) {
                log("nodes: no sweep answered under this fleet session — nothing is measured until its next connect, and this app measures nothing beside it")
                // The last finished picture is restored only when the extension's running sweep
                // was on screen.
                if (tunnelSweepRunning) {
                    tunnelSweepRunning = false
                    nodeCarrySweep = lastFinishedCarryPicture
                }
            }
        }
    }

    /**
     * Adopts the tunnel's sweep as this screen's picture, when the stored
     * word is new and belongs to the stored memory epoch.
     */
    private fun adoptTheTunnelsSweep() {
        if (closed || !loaded || !mayDrawTheTunnelsSweep()) return
        scope.launch(main) {
            // Holding the lock across the read and the draw keeps two adopts from both passing the
            // drawn-id check and drawing out of order.
            drawing.withLock {
                val read = withContext(io) { TunnelWord(memory, fleet) }
                // Rechecked after the read, since the session or an own sweep may have changed
                // while memory was read on io.
                if (!closed && mayDrawTheTunnelsSweep()) {
                    val word = read.word
                    // A word from another memory epoch is ignored, and the same id is never drawn
                    // twice.
                    if (word != null && word.id != tunnelSweepDrawn && word.epoch == read.epoch) {
                        drawTheTunnelsSweep(word, read.fleet)
                    }
                }
            }
        }
    }

    /** Whether the tunnel's sweep may be drawn: a live fleet session and no own sweep running. */
    private fun mayDrawTheTunnelsSweep(): Boolean {
        val state = tunnelState ?: return false
        return !isSweepingNodeCarry && fleetSessionLive(state)
    }

    private fun drawTheTunnelsSweep(word: TunnelCarrySweep, among: List<Server>) {
        // The id is recorded before any branch, so a running word is not redrawn either.
        tunnelSweepDrawn = word.id
        if (word.running) {
            tunnelSweepRunning = true
            word.sweep?.let { nodeCarrySweep = it }
            nodeCarryHeld = null
            return
        }
        tunnelSweepRunning = false
        val sweep = word.sweep
        if (word.evidence && sweep != null) {
            nodeCarrySweep = sweep
            lastFinishedCarryPicture = sweep
            lastSweepStamp = NodeSweepPolicy.Last(sweep.startedAt, sweep.asn)
            carryWork = CarryWork.owed(sweep, among)
            // The fleet sweep counts as cut short exactly when its sweep still leaves carry work
            // owed.
            lastFleetSweepWasCutShort = carryWork != null
            nodeCarryHeld = null
            fleetSilence = null
            return
        }
        // A word without a sweep leaves the last finished picture showing.
        nodeCarrySweep = word.sweep ?: lastFinishedCarryPicture
        nodeCarryHeld = word.held
    }

    private fun forgetTheTunnelsSweep() {
        extensionMeasuresSaid = false
        // The said flag resets even when no tunnel sweep is drawn.
        if (!tunnelSweepRunning) return
        tunnelSweepRunning = false
        nodeCarrySweep = lastFinishedCarryPicture
    }

    fun recheckNode(id: Long) {
        withTheLevers { recheck(id) }
    }
}
