package com.valsalia.android.ui.carry

import com.valsalia.core.engines.CarryReportQueue
import com.valsalia.core.engines.CarrySweepRun
import com.valsalia.core.logic.CarryResume
import com.valsalia.core.logic.CarrySweepOutcome
import com.valsalia.core.logic.CarryWork
import com.valsalia.core.logic.FleetSilence
import com.valsalia.core.logic.NodeCarryEvidence
import com.valsalia.core.logic.NodeCarrySummary
import com.valsalia.core.logic.NodeCarryVerdict
import com.valsalia.core.logic.NodeSweepPolicy
import com.valsalia.core.models.NodeCarryState
import com.valsalia.core.models.NodeCarryStep
import com.valsalia.core.models.NodeCarrySweep
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CarrySweepModel(
    private val controlPlane: suspend () -> Boolean,
    internal val log: (String) -> Unit,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val reports: CarryReportQueue?,
    internal val writes: CoroutineScope,
) {

    private var carryPassTable: NodeCarrySweep? = null
    private var carryResuming: Set<Long>? = null
    private var carryRunTable: NodeCarrySweep? = null
    private var carryUnitsRemembered = 0
    private var lastFleetSweepMeasuredNothing = false
    private var lastFleetSweepWasCutShort = false
    private var lastSweepStamp: NodeSweepPolicy.Last? = null
    private var nodeCarryGeneration = 0
    private var nodeCarryTask: Job? = null
    private var sweptForACutShortSweep = false

    /** Settle a finished pass: show, remember or drop its picture by the outcome, then log the tape. */
    internal suspend fun passEnded(pass: Pass, finish: CarrySweepRun.Finish, pictureBefore: NodeCarrySweep) {
        val sweep = finish.sweep
        val only = pass.only
        pass.toScreen.finish()
        // A newer pass took over: keep what settled, show nothing.
        if (nodeCarryGeneration != pass.generation) {
            pass.remembered = pass.remembered + keepCarryUnits(finish.closing.release, sweep, pass)
            noteThePassMeasuredOn(pass, sweep.asn)
            return
        }
        val sleptThrough = NodeSweepPolicy.sleptThrough(sweep.startedAt, null)
        // A whole-fleet sweep replaces the picture outright. A partial pass is laid over the pass
        // table and corrected against its own sweep.
        val merged = if (pass.wholeFleet) {
            sweep
        } else {
            NodeCarryEvidence.correcting(carryPassTable?.writing(sweep), sweep)
        }
        // Both tables are cleared whatever the outcome, so the next pass starts from none.
        carryPassTable = null
        carryRunTable = null
        // A one-node pass pays down owed work. When nothing is left owed, the fleet sweep no
        // longer counts as cut short.
        if (only != null) {
            val work = carryWork
            if (work != null) {
                carryWork = work.paying(sweep)
                if (carryWork == null) {
                    lastFleetSweepWasCutShort = false
                }
            }
        }
        if (only == null) {
            lastSweepStamp = NodeSweepPolicy.Last(merged.startedAt, merged.asn)
            val work = CarryWork.owed(sweep)
            val evidence = finish.outcome is CarrySweepOutcome.Evidence
            lastFleetSweepWasCutShort = work != null
            // Owed work is kept only when the sweep brought evidence. Otherwise a resume would
            // chase an unmeasured picture.
            carryWork = if (evidence) work else null
            val resuming = carryResuming
            if (resuming != null) {
                // Another resume is allowed only if this one brought evidence and finished some of
                // the nodes it was resuming.
                val another = evidence && CarryResume.progressed(resuming, work)
                val left = work?.remaining?.intersect(resuming)?.size ?: 0
                sweptForACutShortSweep = !another
                log(
                    "carry: the resume left $left of ${resuming.size} nodes unfinished" +
                        (if (another) " — another may follow" else " — no progress, the retry is spent"),
                )
                carryResuming = null
            }
        }
        val outcome = finish.outcome
        if (only == null) {
            // Only fleet sweeps decide whether the last sweep measured nothing; one-node passes
            // leave it as it was.
            lastFleetSweepMeasuredNothing = outcome is CarrySweepOutcome.Withheld
        }
        // Whether Central answered; only a blackout asks it.
        var centralAnswered = true
        when (outcome) {
            CarrySweepOutcome.Evidence -> {
                nodeCarrySweep = merged
                lastFinishedCarryPicture = merged
                // The epoch is read before launching, so the write carries this pass's epoch even
                // if the memory moves on before it runs.
                val epoch = pass.memoryEpoch
                writes.launch {
                    withContext(io) {
                        writeCarryPicture(merged, epoch)
                    }
                }
                if (only == null) {
                    fleetSilence = null
                }
            }
            is CarrySweepOutcome.Intercepted -> {
                nodeCarrySweep = merged
                nodeCarryHeld = "not filed: ${outcome.reason}"
                if (only == null) {
                    fleetSilence = FleetSilence.TlsIntercepted
                }
                log("carry: ${outcome.reason} — the picture is shown and neither remembered nor sent")
            }
            is CarrySweepOutcome.Withheld -> {
                // Withheld and blackout outcomes measured nothing, so the picture from before the
                // pass is put back.
                nodeCarrySweep = pictureBefore
                nodeCarryHeld = "not measured: ${outcome.reason}"
                log("carry: withheld by this device (${outcome.reason}) — nothing measured, the last picture stands")
            }
            CarrySweepOutcome.Blackout -> {
                nodeCarrySweep = pictureBefore
                nodeCarryHeld = "nothing answered from here — the last picture stands"
                // Any failure of the probe, cancellation included, counts as Central not
                // answering.
                centralAnswered = try {
                    controlPlane()
                } catch (e: CancellationException) {
                    false
                } catch (e: Exception) {
                    false
                }
                // controlPlane() suspends, so a newer pass may have begun meanwhile. A stale pass
                // returns here and skips everything below: the sweeping flag, the kept units, the
                // queued reports and the tape.
                if (nodeCarryGeneration != pass.generation) return
                val silence = FleetSilence.judge(centralAnswered)
                fleetSilence = silence
                log("carry: nothing answered anywhere — ${silence.title}; keeping the picture measured before")
            }
        }
        isSweepingNodeCarry = false
        nodeCarryTask = null
        val closing = finish.closing
        if (closing.intercepted) {
            log("carry: the network answered the handshake in the nodes' place — the held verdicts are dropped, not remembered, not sent")
        }
        pass.remembered = pass.remembered + keepCarryUnits(closing.release, sweep, pass)
        if (closing.unanswered.isNotEmpty()) {
            // Unanswered steps reach the fleet only from a fleet sweep, when Central answered and
            // the app stayed awake. Otherwise the silence may be this device's own.
            if (only == null && centralAnswered && !sleptThrough) {
                log(
                    "carry: ${closing.unanswered.size} unanswered steps go to the fleet as a fact about this network — Central answers from here",
                )
                reports?.enqueueAll(closing.unanswered, pass.sweepID, pass.networkType, pass.origin)
            } else {
                log(
                    "carry: ${closing.unanswered.size} unanswered steps go nowhere" +
                        (if (sleptThrough) " — the app slept during this sweep"
                        else if (centralAnswered) "" else " — Central did not answer from here either"),
                )
            }
        }
        // The queue is flushed after every pass, even when nothing new was queued, so earlier
        // reports still go out.
        reports?.let { queue ->
            scope.launch(io) {
                queue.flush()
            }
        }
        currentASN?.let { asn ->
            val sent = if (only == null) "; ${reports?.sent ?: 0L} sent so far" else ""
            log(
                "carry: the memory for AS$asn took $carryUnitsRemembered steps during this sweep" + sent +
                    (if (finish.droppedAsNap > 0) "; ${finish.droppedAsNap} refused as a nap on the clock" else ""),
            )
        }
        val roads = NodeCarrySummary.counts(merged).byRoad.joinToString(", ") {
            it.way.rawValue + " " + NodeCarrySummary.carriedText(it.carried)
        }
        val unfinished = NodeCarrySummary.unfinished(sweep)
        log(
            "carry done" +
                (if (only != null) " (one node)" else if (pass.wholeFleet) "" else " (finishing the last sweep)") +
                " — ${merged.rows.size} nodes, $roads, " +
                NodeCarrySummary.bytesText(sweep.bytesReceived) +
                (if (unfinished > 0) "; CUT SHORT: $unfinished unfinished" else ""),
        )
        flushCarryMemoryNow()
        noteThePassMeasuredOn(pass, sweep.asn)
        // One tape line per node: each settled step with its timing or its word.
        for (row in sweep.rows) {
            // Walking the step entries keeps one fixed order on every line. Steps still pending or
            // running are left off.
            val steps = NodeCarryStep.entries.mapNotNull { step ->
                val result = row.steps[step] ?: return@mapNotNull null
                when (result.state) {
                    NodeCarryState.Ok ->
                        "${step.rawValue}=ok/${result.ms ?: 0L}" + (result.kbps?.let { "/${it}kbps" } ?: "")
                    NodeCarryState.Pending, NodeCarryState.Running -> null
                    else ->
                        "${step.rawValue}=${stateWord(result.state)}" + (result.word?.let { "($it)" } ?: "")
                }
            }
            log(
                "  ${row.serverName}: ${steps.joinToString(" ")}  → ${NodeCarryVerdict.tapeWord(row)}" +
                    (row.measuredMs?.let { " · $it ms on the node's own clock" } ?: ""),
            )
        }
    }

    /** Say a failed pass once; if it is still the current one, restore the last finished picture. */
    internal fun passFailed(pass: Pass, e: Throwable) {
        // A pass reports its failure at most once, however many times it fails.
        if (pass.failureSaid) return
        pass.failureSaid = true
        pass.toScreen.finish()
        log("carry: the sweep failed (${e.javaClass.simpleName}) — what settled is kept; the next sweep may run")
        // Only the current, still-running pass restores the last finished picture. A stale failure
        // only logs.
        if (nodeCarryGeneration == pass.generation && isSweepingNodeCarry) {
            isSweepingNodeCarry = false
            nodeCarryTask = null
            carryPassTable = null
            carryRunTable = null
            carryResuming = null
            nodeCarrySweep = lastFinishedCarryPicture
            flushCarryMemoryNow()
            noteThePassMeasuredOn(pass, pass.asn)
        }
    }
}
