package com.valsalia.android.tunnel

import com.valsalia.core.logic.FleetAttemptTable
import com.valsalia.core.logic.FleetMachine
import com.valsalia.core.logic.FleetPlan
import com.valsalia.core.logic.FleetSession
import com.valsalia.core.logic.FleetSessionReport
import com.valsalia.core.logic.FleetWatch
import com.valsalia.core.logic.RoadChange
import com.valsalia.core.logic.SessionCarryVerdict
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl

// One fleet session's driver. A single lazy consumer works through a strictly ordered mailbox,
// steps the session logic under one lock, and performs the acts the logic hands back.
class FleetDriver(
    private val hands: Hands,
    private val roads: RoadNotes,
    context: CoroutineContext,
    /** The session and driver numbers stamped on every published report. */
    private val owner: Owner? = null,
) {
    data class Owner(val session: Int, val driver: Int)
    /** The commands the driver asks of the world around it. */
    interface Hands {
        fun bind(): Bound?
        fun say(line: String)
        fun fail(face: String)
        /** The whole raise for `row`. `null` → the fleet is up; otherwise the failure's face. */
        suspend fun raise(row: FleetAttemptTable.Row): String?
        /** The session's carry ends. */
        fun carried(serverID: Long)
        /** Renews the port, naming why it is needed. */
        suspend fun renewPort(why: FleetSession.PortRenewal)
        /** Rest `duration`. */
        suspend fun sleep(duration: Duration)
        /** One off-tunnel probe; `null` when there is no answer to report. */
        suspend fun offTunnelAnswers(): OffTunnelAnswer?
        fun clock(): Instant
    }

    /** What an off-tunnel probe found, and over what. */
    data class OffTunnelAnswer(val over: String, val answers: Boolean)

    interface Bound {
        /** The witness probe. */
        suspend fun witness(): FleetWatch.Finding.Witness?
        /** The little data pull — bytes and milliseconds. */
        suspend fun volume(url: HttpUrl, wanted: Int): Volume
    }

    data class Volume(val received: Long, val ms: Long)

    /** The answer a start gives back. */
    sealed interface StartAnswer {
        data object Stands : StartAnswer
        data class Failed(val why: String) : StartAnswer
    }

    private val lock = Any()
    /** Every coroutine the driver launches is a child of this job, so `stop()` cancels them all
     *  in one stroke. */
    internal val tasks = SupervisorJob(context[Job])
    /**
     * Children sit under a SupervisorJob, so one failing child does not cancel its siblings;
     * cancelling the context's Job still cancels them all.
     */
    private val scope = CoroutineScope(context + tasks)

    // The consumer's mailbox is unbounded, so handing an event in never blocks the caller.
    private val events = Channel<FleetSession.Event>(Channel.UNLIMITED)
    /** The latest published report; a report that says the same as the last one is not posted
     *  again. */
    private val words = MutableStateFlow<FleetSessionReport?>(null)
    val word: StateFlow<FleetSessionReport?> = words.asStateFlow()
    private var consumer: Job? = null
    internal var handed: ((FleetSession.Event) -> Unit)? = null
    private var stopped = false
    private var starting = true
    private var failedDuringStart: String? = null
    /**
     * Guarded by `lock`, like every mutable field here.
     */
    private val state = FleetSession.State()
    private val checks = mutableMapOf<Int, Job>()

    suspend fun start(
        plan: FleetPlan, measured: Boolean, unmeasuredWhy: String, why: String?
    ): StartAnswer {
        if (isStopped()) return StartAnswer.Failed("the driver was put down before its start")
        // The subscription opens FIRST, so the driver knows the road before its first step.
        val id = roads.add { note -> roadNoted(note) }
        // If stop() ran between roads.add and this block, it found no reader to remove, so the
        // subscription is removed here instead.
        val stoppedMeanwhile = synchronized(lock) {
            roadReader = id
            stopped
        }
        if (stoppedMeanwhile) roads.remove(id)
        try {
            process(FleetSession.Event.Start(plan, measured, unmeasuredWhy, why.orEmpty()))
            // Throws if the caller was cancelled during the start step, so the catch below puts
            // the driver down and rethrows rather than reporting a start that stands.
            currentCoroutineContext().ensureActive()
        } catch (careful: Throwable) {
            stop(
                if (careful is CancellationException) "the start was cancelled"
                else "the start failed (${careful.javaClass.simpleName})"
            )
            throw careful
        }
        return synchronized(lock) {
            starting = false
            if (stopped) {
                StartAnswer.Failed("the driver was put down while it started")
            } else {
                failedDuringStart?.let { StartAnswer.Failed(it) } ?: StartAnswer.Stands
            }
        }
    }

    private var roadReader: Int? = null
    private var roadMoves = 0            // major road moves seen between satisfied readings
    private var roadMovesRaisedOver = 0  // the watermark: moves at the last raise's moment
    private var roadSeeded = false       // the first adopted note is the READING, not an event
    private var roadSatisfied = true
    private var roadUnsatisfiedAt: Instant? = null

    fun run() {
        val job = synchronized(lock) {
            if (consumer != null || stopped) return
            // LAZY start lets `consumer` be set under the lock before the body runs; starting
            // outside the lock means the body never runs while the lock is held.
            scope.launch(CoroutineName("fleet consumer"), start = CoroutineStart.LAZY) {
                for (event in events) {
                    if (isStopped()) break
                    process(event)
                }
            }.also { consumer = it }
        }
        job.start()
    }

    fun sample(rx: Long?, tx: Long?) {
        hand(FleetSession.Event.Sample(rx, tx, hands.clock()))
    }

    fun noTotals() {
        hand(FleetSession.Event.NoTotals)
    }

    /** Hands the app's silence finding to the logic; returns whether the machine was connected
     *  at that moment. */
    fun appFoundSilence(): Boolean {
        // The phase is read before the event is handed in, so the answer describes the moment of
        // the call, not the result of processing it.
        val connected = synchronized(lock) { state.machine.phase is FleetMachine.Phase.Connected }
        hand(FleetSession.Event.AppFoundSilence)
        return connected
    }

    /** Stops the session: steps the logic a last time, drops the road subscription, closes the
     *  mailbox and cancels every child coroutine. Only the first call acts. */
    fun stop(why: String) {
        val (reader, announces, report) = synchronized(lock) {
            if (stopped) return
            stopped = true
            val id = roadReader
            roadReader = null
            // The last step runs under the lock; of its acts, only Say lines are performed below,
            // since the driver is already stopped.
            val said = FleetSession.step(state, FleetSession.Event.Stopped(why), hands.clock())
            val last = FleetSession.report(state, hands.clock())
            checks.clear()
            roadClock = null
            Triple(
                id,
                said,
                last
            )
        }
        // Unsubscribe first, then close the mailbox so later hands are dropped, then cancel the
        // consumer, the checks and the road clock.
        reader?.let { roads.remove(it) }
        events.close()
        tasks.cancel()
        announces.forEach { act ->
            when (act) {
                is FleetSession.Act.Say -> hands.say(act.line)
                is FleetSession.Act.Fail, is FleetSession.Act.Carried,
                is FleetSession.Act.Raise, is FleetSession.Act.RenewPort,
                is FleetSession.Act.Check, is FleetSession.Act.CancelCheck,
                is FleetSession.Act.AskRoadAgain -> Unit
            }
        }
        // Forced, because publish otherwise refuses once stopped.
        publish(report, force = true)
    }

    /** The current report, stamped with the owner. */
    fun report(): FleetSessionReport? {
        val report = synchronized(lock) { FleetSession.report(state, hands.clock()) }
        return report?.copy(
            session = owner?.session, driver = owner?.driver
        )
    }

    private fun isStopped(): Boolean = synchronized(lock) { stopped }

    // — The event door. Order = arrival order onto the consumer's channel. After stop() the
    // channel is CLOSED, so a late caller's hand is dropped in silence.
    private fun hand(event: FleetSession.Event) {
        // The hook sees every event, including ones the closed channel then drops.
        handed?.invoke(event)
        events.trySend(event)
    }

    private suspend fun process(event: FleetSession.Event) {
        val (acts, reported) = synchronized(lock) {
            if (stopped) return
            // A road move that the last raise already covered is dropped.
            if (event is FleetSession.Event.RoadMoved && roadMovesRaisedOver >= roadMoves) return
            // The step and its report come from the same locked state, so the report matches the
            // acts.
            FleetSession.step(state, event, hands.clock()) to FleetSession.report(state, hands.clock())
        }
        // Publishing comes before performing, so a report is out before slow acts such as a raise
        // run.
        publish(reported)
        perform(acts)
    }

    /** Reports of a failed phase are never published, and a stopped driver publishes only when
     *  forced. */
    private fun publish(latest: FleetSessionReport?, force: Boolean = false) {
        if (latest == null || latest.phase == FleetSessionReport.Phase.Failed) return
        val ground = latest.copy(
            session = owner?.session, driver = owner?.driver
        )
        synchronized(lock) {
            if (!force && stopped) return
            if (ground.saysTheSame(words.value)) return
            words.value = ground
        }
    }

    private suspend fun perform(acts: List<FleetSession.Act>) {
        for (act in acts) {
            if (isStopped()) return // a stopped driver performs nothing more
            when (act) {
                is FleetSession.Act.Say -> hands.say(act.line)
                is FleetSession.Act.Fail -> {
                    val record = synchronized(lock) {
                        // While start() runs, a failure is recorded, with the last one winning,
                        // and start() returns it as Failed instead of calling hands.fail.
                        if (starting) failedDuringStart = act.face
                        starting
                    }
                    if (!record) hands.fail(act.face)
                }
                is FleetSession.Act.Raise -> raise(act.row)
                is FleetSession.Act.Carried -> hands.carried(act.serverID)
                is FleetSession.Act.RenewPort -> try {
                    hands.renewPort(act.why)
                } catch (careful: CancellationException) {
                    // If the driver itself is cancelled this rethrows; if only the renewal was
                    // cancelled, it is swallowed and the remaining acts still run.
                    currentCoroutineContext().ensureActive()
                }
                is FleetSession.Act.Check -> startCheck(act.serial)
                is FleetSession.Act.CancelCheck -> synchronized(lock) { checks.remove(act.serial) }?.cancel()
                is FleetSession.Act.AskRoadAgain -> armTheRoadClock(act.after)
            }
        }
    }

    // — The raise. A raise with no road under it is refused; a failed raise over a road that
    // went away meanwhile reports the lost road first.
    private suspend fun raise(row: FleetAttemptTable.Row) {
        val at = hands.clock()
        val gone = synchronized(lock) {
            // An unseeded road never blocks a raise; only a seeded, unsatisfied road does.
            val refusal = roadSeeded && !roadSatisfied
            // The watermark moves only on an accepted raise, so a refused raise leaves later moves
            // live.
            if (!refusal) roadMovesRaisedOver = roadMoves
            refusal
        }
        if (gone) {
            process(FleetSession.Event.Road(false, "there is no road to raise on"))
            return
        }
        // Starts as a failure face, so a raise cancelled on its own (the swallowed cancellation
        // below) counts as failed, not as up.
        var face: String? = RAISE_GAVE_UP
        try {
            face = hands.raise(row)
        } catch (careful: CancellationException) {
            currentCoroutineContext().ensureActive()
        }
        // Only a failed raise pays for the road wait of up to 1 s.
        if (face != null && roadWasGone(at)) {
            process(FleetSession.Event.Road(false, "there was no road under the raise"))
        }
        process(FleetSession.Event.Raised(face == null, face))
    }

    // — The road clock. A fresher clock replaces the one before it.
    private var roadClock: Job? = null
    private fun armTheRoadClock(after: Duration) {
        // LAZY so the clock can be recorded, or cancelled if the driver has stopped, before it
        // ever runs.
        val job = scope.launch(CoroutineName("fleet clock road"), start = CoroutineStart.LAZY) {
            nap(hands, after)
            currentCoroutineContext().ensureActive()
            hand(FleetSession.Event.RoadAskDue)
        }
        synchronized(lock) {
            if (stopped) { job.cancel(); return }
            val replaced = roadClock
            roadClock = job
            replaced
        }?.cancel()
        job.start()
    }

    // — The check. `bind()` is captured once, when the check starts.
    private fun startCheck(serial: Int) {
        // bind() runs even if the driver turns out to be stopped below; that bound is then
        // discarded.
        val bound = hands.bind()
        val job = synchronized(lock) {
            if (stopped) return
            scope.launch(CoroutineName("fleet check $serial"), start = CoroutineStart.LAZY) {
                checkAndHandBack(serial, bound)
            }.also { checks[serial] = it }
        }
        job.start()
    }

    private suspend fun checkAndHandBack(serial: Int, bound: Bound?) {
        val at = hands.clock()
        val finding = bound?.let { check(it, hands) { progress ->
            hand(FleetSession.Event.Progress(serial, progress))
        } }
        // A cancelled check hands nothing back.
        currentCoroutineContext().ensureActive()
        val road = if (finding == null || finding.carries) {
            SessionCarryVerdict.Road.Up
        } else {
            // A failed check over a road that looks up may ask off the tunnel; the road is
            // re-read before reporting, because the wait can span a drop or a recovery.
            var answers: Boolean? = null
            val now = roadNow()
            // Off-tunnel probing happens only when the road looks up relative to the check's
            // start.
            if (SessionCarryVerdict.roadIsUp(now.satisfied, now.since, at)) {
                val answer = try {
                    hands.offTunnelAnswers()
                } catch (careful: CancellationException) {
                    currentCoroutineContext().ensureActive()
                    null
                }
                currentCoroutineContext().ensureActive()
                if (answer != null) {
                    answers = answer.answers
                    hands.say("watch: the tunnel was silent — off the tunnel, over ${answer.over}, " +
                        if (answer.answers) "the internet answers" else "nothing answers either")
                }
            }
            val still = roadNow()
            SessionCarryVerdict.road(still.satisfied, still.since, at, answers)
        }
        // The serial leaves `checks` before Checked is handed in, so a later CancelCheck finds
        // nothing to cancel.
        synchronized(lock) { checks.remove(serial) }
        hand(FleetSession.Event.Checked(serial, finding, road, roadNow().satisfied))
    }

    private class RoadNow(val satisfied: Boolean, val since: Instant?)

    private fun roadNow(): RoadNow = synchronized(lock) {
        RoadNow(roadSatisfied, roadUnsatisfiedAt)
    }

    // — Waits up to 20 × 50 ms for the first road reading, then tells whether the road was
    // unsatisfied at or after `since`. No reading in time counts as a road that was there.
    private suspend fun roadWasGone(since: Instant): Boolean {
        repeat(20) {
            val current = synchronized(lock) { Triple(roadSeeded, roadSatisfied, roadUnsatisfiedAt) }
            val (seeded, satisfied, unmetSince) = current
            if (!seeded) {
                nap(hands, 50.milliseconds)
                currentCoroutineContext().ensureActive()
                return@repeat
            }
            // Gone when the road is unsatisfied now, or was last seen unsatisfied at or after
            // `since`; a null `unmetSince` counts as not gone.
            return !satisfied || unmetSince?.isBefore(since) == false
        }
        // No reading within about 1 s (20 × 50 ms) counts as a road that was there.
        return false
    }

    private fun roadNoted(note: RoadChange.Note) {
        // A declined note changes no road state and triggers no event.
        if (!note.adopted) return // the logic never hears of a declined note
        val reading = note.reading
        val satisfiedNow = reading.satisfied
        val (wasSeeded, wasUp, moved) = synchronized(lock) {
            val seeded = roadSeeded
            val up = roadSatisfied
            roadSeeded = true
            roadSatisfied = satisfiedNow
            // Keeps the time of the most recent unsatisfied reading; a satisfied reading leaves it
            // unchanged.
            if (!satisfiedNow) roadUnsatisfiedAt = hands.clock()
            // A move: a major change between two satisfied readings, past the seed.
            val isMove = seeded && up && satisfiedNow &&
                !note.isSeed && note.change == RoadChange.Major
            if (isMove) roadMoves++
            Triple(seeded, up, isMove)
        }
        if (moved) {
            hand(FleetSession.Event.RoadMoved("the road moved"))
            return
        }
        // The first adopted note is the reading: only an unsatisfied one is spoken. After it,
        // only a change is spoken.
        val transitioned = if (wasSeeded) wasUp != satisfiedNow else !satisfiedNow
        if (transitioned) {
            hand(FleetSession.Event.Road(satisfiedNow,
                if (satisfiedNow) "the road is back" else "the path went unsatisfied"))
        }
    }

    companion object {
        /** The face reported when the raise itself was cancelled while the driver still runs. */
        const val RAISE_GAVE_UP =
            "the raise gave up on its own — its own time limit, or its own call-off"

        /** One check, end to end: let the road settle, ask for a witness up to three times, a
         *  probe gap apart, and pull the little volume ONLY when a witness was reached. */
        internal suspend fun check(
            bound: Bound,
            hands: Hands,
            progress: (Double) -> Unit,
        ): FleetWatch.Finding {
            // The road settles before the first witness ask.
            nap(hands, SessionCarryVerdict.settle)
            currentCoroutineContext().ensureActive()
            progress(SessionCarryVerdict.ringFill(SessionCarryVerdict.CheckStage.AskingWitness))
            val started = hands.clock()
            var tagged = 0
            var witness: FleetWatch.Finding.Witness? = null
            // At most three witness asks; `tagged` counts the asks actually made.
            while (tagged < 3 && witness == null) {
                if (tagged > 0) {
                    nap(hands, SessionCarryVerdict.probeGap)
                    currentCoroutineContext().ensureActive()
                }
                tagged++
                witness = try {
                    bound.witness()
                } catch (careful: CancellationException) {
                    currentCoroutineContext().ensureActive() // cancellation is ours; misses are not
                    null
                }
            }
            currentCoroutineContext().ensureActive()
            val closed = java.time.Duration.between(started, hands.clock())
            // Example: 1 s plus 250,000,000 ns gives 1250 ms; any fraction of a millisecond is
            // truncated.
            val witnessMs = ((closed.seconds.toDuration(DurationUnit.SECONDS) +
                closed.nano.toDuration(DurationUnit.NANOSECONDS)).toDouble(DurationUnit.SECONDS) * 1000.0).toInt()
            if (witness == null) {
                // With no witness, the volume is never pulled: 0 received, 102400 wanted, 0 ms.
                return FleetWatch.Finding(
                    null,
                    witnessMs,
                    tagged,
                    0,
                    102400,
                    0,
                )
            }
            progress(SessionCarryVerdict.ringFill(SessionCarryVerdict.CheckStage.Pulling(0)))
            // A pull that is cancelled while the check still runs counts as nothing received.
            var volume = Volume(0L, 0L)
            try {
                volume = bound.volume(SessionCarryVerdict.volumeURL, 102400)
            } catch (careful: CancellationException) {
                // The pull's own cancellation leaves the volume at zero; cancellation of the check
                // itself is rethrown.
                currentCoroutineContext().ensureActive()
            }
            return FleetWatch.Finding(
                witness,
                witnessMs,
                tagged,
                saturated(volume.received),
                102400,
                saturated(volume.ms),
            )
        }

        /** Saturating narrowing to the Int range. */
        internal fun saturated(count: Long): Int = count
            .coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
    }
}

/** Rests for `duration` through the hands. */
private suspend fun nap(hands: FleetDriver.Hands, duration: Duration) {
    hands.sleep(duration)
}
