package com.valsalia.android.ui.recording

import com.valsalia.android.tunnel.RecordingAnswer
import com.valsalia.core.logic.RecordingDocument
import com.valsalia.core.logic.RoadCheckPlan
import com.valsalia.core.logic.RoadCheckResult
import com.valsalia.core.models.RecordingJournal
import com.valsalia.core.models.TrafficRecording
import java.time.Instant
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ends a recording: waits for the extension's answer to the stop, reads the journal, runs the road
 * checks, and builds the document with [recordingDocument].
 *
 * Every step is skipped once [RecordingModel.finishGeneration] has moved past [gen].
 */
internal suspend fun finishRecording(
    model: com.valsalia.android.ui.recording.RecordingModel,
    stopped: Deferred<RecordingAnswer?>,
    gen: Int,
    startedAt: Instant,
    stoppedAt: Instant,
) {
    try {
        // If the await throws, the finally block still drops the finishing panel to idle.
        val answer = stopped.await()
        val stoppedOk = answer == RecordingAnswer.Stopped
        val anotherRecording = answer == RecordingAnswer.AnotherRecording
        // A newer finish may have started while waiting, so a stale run returns without touching
        // the model.
        if (gen != model.finishGeneration) return
        val journal = withContext(model.io) { model.journalOf() }.forRecording(startedAt)
        val plan = RoadCheckPlan.build(journal)
        // Wrapped as a suspend lambda so the lookup runs only when it is invoked.
        val withheld = suspend { model.withheldOf() }
        model.phase = RecordingModel.Phase.Finishing(RecordingWords.measuring(plan.items.size))
        val probe = model.probe(model.legs(withheld))
        // Each answered check files its roads on the model's scope.
        val finished = probe.run(plan) { index ->
            model.scope.launch { finishRoads(gen, model, index, plan) }
        }
        // Probing suspends, so the generation is checked again before ending the finish.
        if (gen != model.finishGeneration) return
        model.finishEnded()
        // No note when a tunnel joined; otherwise say whether the extension was up at all.
        val tunnelNote =
            when {
                model.joined -> null
                model.tunnelWasUp ->
                    "the extension refused the recording — the tape says why" +
                        " (an engine with no traffic monitor, or a start that did not reach it)"
                else -> "no tunnel joined this recording"
            }
        // What became of the stop, when the extension did not confirm it.
        val recorderNote =
            when {
                stoppedOk -> null
                anotherRecording ->
                    "the extension was recording another recording and did not stop for this one; " +
                        "the journal may be short and the roads missing"
                else ->
                    "the extension did not confirm the stop within 5 s; " +
                        "the journal may be short and the roads missing"
            }
        val provider = model.facts.provider()
        val probeAddresses = model.facts.probeAddresses(startedAt)
        val document =
            withContext(model.io) {
                recordingDocument(
                    model = model,
                    started = startedAt,
                    stopped = stoppedAt,
                    provider = provider,
                    journal = journal,
                    plan = plan,
                    findings = finished,
                    own = probeAddresses,
                    tunnelNote = tunnelNote,
                    recorderNote = recorderNote,
                )
            }
        // Rechecked after the io work so a stale run never replaces a newer document or phase.
        if (gen != model.finishGeneration) return
        // Set before the phase so the finally block sees a document and leaves Ready alone.
        model.document = document
        model.phase = RecordingModel.Phase.Ready
    } finally {
        // Any exit that left no document drops the finishing panel back to idle.
        if (gen == model.finishGeneration) {
            // Only a Finishing phase is reset, and any other phase set meanwhile is kept.
            if (model.document == null && model.phase is RecordingModel.Phase.Finishing) {
                model.phase = RecordingModel.Phase.Idle
            }
            model.finishEnded()
        }
    }
}

/** The progress of the road checks after [index] names are done, while finishing [gen] still stands. */
internal fun finishRoads(gen: Int, model: RecordingModel, index: Int, plan: RoadCheckPlan) {
    if (gen != model.finishGeneration || model.phase !is RecordingModel.Phase.Finishing) return
    model.phase = RecordingModel.Phase.Finishing(RecordingWords.measured(index, plan.items.size))
}

/** The document of one recording: the device's facts, the tape of its window, the journal and the roads. */
internal fun recordingDocument(
    model: RecordingModel,
    started: Instant,
    stopped: Instant,
    provider: String?,
    journal: RecordingJournal,
    plan: RoadCheckPlan,
    findings: List<RoadCheckResult>,
    own: Set<String>,
    tunnelNote: String?,
    recorderNote: String?,
): String = RecordingDocument.render(
    RecordingDocument.fit(
        RecordingDocument.build(
            deviceHeader = model.facts.deviceHeader(model.clock()),
            startedAt = started,
            stopRequestedAt = stopped,
            network = model.facts.network(),
            provider = provider,
            journal = journal,
            tape = RecordingDocument.window(model.facts.tape(), started, stopped),
            plan = plan,
            roads = findings,
            directResolver = TrafficRecording.directResolver,
            probeAddresses = own,
            journalAbsence = tunnelNote,
            stopNote = recorderNote,
            timeZone = model.timeZone,
        ),
        TrafficRecording.logCeiling,
    ),
)
