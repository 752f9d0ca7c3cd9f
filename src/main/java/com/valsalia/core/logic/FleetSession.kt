package com.valsalia.core.logic

import java.time.Instant
import kotlin.collections.ArrayDeque
import kotlin.time.Duration

/**
 * The fleet attempt's whole brain: every observation in, every effect out.
 *
 * One object that owns the three cores ([FleetMachine] walks the rows;
 * [FleetWatch] asks whether an up row still carries, one check at a
 * time; [UnansweredFlow] renews the port when nothing answers through a
 * tunnel) and decides which of them hears what.
 */
object FleetSession {

    /**
     * Prefix for the watch's lines, matching the "watch:" lines written here.
     */
    const val watchPrefix = "watch"

    /** Why a port renewal was asked for; [prefix] labels it. */
    enum class PortRenewal(val prefix: String) {
        /**
         * Renewal asked for by the machine's walk through the rows.
         */
        Row("fleet"),
        /**
         * Renewal asked for when traffic through the tunnel goes unanswered.
         */
        UnansweredFlow("unanswered"),
    }

    sealed interface Event {
        /** A fresh attempt. Resets the machine, the watch and the
         *  counters. */
        data class Start(
            val plan: FleetPlan,
            val measured: Boolean,
            /** Why the grant cannot be measured; what the watch says when
             *  it cannot be asked. */
            val unmeasuredWhy: String,
            val why: String,
        ) : Event

        /** The outcome of raising a row. */
        data class Raised(
            val ok: Boolean,
            val why: String?,
        ) : Event

        /** Interface counters read at [at]. */
        data class Sample(
            val rx: Long?,
            val tx: Long?,
            val at: Instant,
        ) : Event

        /** The counters could not be read this tick. Only the
         *  unanswered-flow core hears it. */
        data object NoTotals : Event

        /** How far the running check [serial] has got, for the ring. */
        data class Progress(val serial: Int, val fill: Double) : Event

        /** A check finished. A null [finding] means there was no tunnel
         *  interface to ask through; [roadSatisfiedNow] tells whether the
         *  road is up now. */
        data class Checked(
            val serial: Int,
            val finding: FleetWatch.Finding?,
            val road: SessionCarryVerdict.Road,
            val roadSatisfiedNow: Boolean,
        ) : Event

        /** The network underneath moved. */
        data class RoadMoved(val why: String) : Event

        /** Whether the road (the underlying network) is up. */
        data class Road(
            val up: Boolean,
            val why: String,
        ) : Event

        /** The delay from [Act.AskRoadAgain] has passed — ask again. */
        data object RoadAskDue : Event

        /** The app itself found the tunnel silent. */
        data object AppFoundSilence : Event

        /** The tunnel stopped. */
        data class Stopped(val why: String) : Event
    }

    sealed interface Act {
        /** Ask the road again after [after]. */
        data class AskRoadAgain(val after: Duration) : Act
        data class Say(val line: String) : Act
        /** Raise [row]. */
        data class Raise(val row: FleetAttemptTable.Row) : Act
        data class RenewPort(val why: PortRenewal) : Act
        /** Start check [serial]; its result comes back as
         *  [Event.Checked]. */
        data class Check(val serial: Int) : Act
        /** Cancel [serial]'s check. */
        data class CancelCheck(val serial: Int) : Act
        /** The attempt first carried traffic to [serverID]. */
        data class Carried(val serverID: Long) : Act
        data class Fail(val face: String) : Act
    }

    /**
     * Everything the walk carries between steps.
     */
    class State {
        var machine: FleetMachine.State = FleetMachine.State()
            internal set
        var watch: FleetWatch.State = FleetWatch.State()
            internal set
        var plan: FleetPlan? = null
            internal set

        // What the grant knows about itself (latched by Start).
        internal var measured: Boolean = true
        internal var unmeasuredWhy: String = ""

        // Counters that must clear on a fresh attempt (reset() drops each
        // to its declared default).
        internal var roadSilentAsks: Int = 0
        // Live readout latches the ring displays are built from.
        var carriedSince: Instant? = null
            internal set
        internal var checkedAt: Instant? = null
        internal var lastCarries: Boolean? = null
        internal var progress: Double? = null
        internal var rowUpAt: Instant? = null
        internal var flow: UnansweredFlow.State = UnansweredFlow.State()
        // Whether the road was up at the last report; starts true.
        internal var pathUp: Boolean = true

        internal fun reset() {
            machine = FleetMachine.State()
            watch = FleetWatch.State()
            plan = null
            measured = true
            unmeasuredWhy = ""
            roadSilentAsks = 0
            carriedSince = null
            checkedAt = null
            lastCarries = null
            progress = null
            flow = UnansweredFlow.State()
            pathUp = true
            rowUpAt = null
        }
    }

    /** Advance one beat; returns the side effects to perform, in order. */
    fun step(s: State, event: Event, now: Instant): List<Act> = when (event) {
        is Event.Start -> {
            // The reset comes first because it sets plan back to null; assigning plan and the
            // grant facts before it would wipe them.
            s.reset()
            s.plan = event.plan
            s.measured = event.measured
            s.unmeasuredWhy = event.unmeasuredWhy
            run(s, FleetMachine.start(s.machine, event.plan.rows, event.plan.node, event.why), now)
        }

        is Event.Raised -> {
            // Raised(true) means the row was raised; only a walk still
            // judging asks for a check.
            val acts = FleetMachine.raised(s.machine, event.ok, event.why).toMutableList()
            // The machine's own acts come first. The check request follows them only when the
            // raise succeeded and the walk is still Judging afterwards.
            if (event.ok && s.machine.phase is FleetMachine.Phase.Judging) {
                acts += FleetMachine.Act.Check
            }
            run(s, acts, now)
        }

        is Event.Sample -> {
            // The unanswered-flow acts come ahead of the watch's acts, so a port renewal and its
            // voided check are reported before this sample's watch lines.
            flow(s, event.rx, event.tx, event.at, now) +
                watchActs(FleetWatch.sample(s.watch, watchPrefix, event.rx, event.tx, event.at, now), s)
        }

        Event.NoTotals -> {
            // Counters unreadable this tick — forget the sampling
            // continuity and keep the watch's face.
            UnansweredFlow.forget(s.flow)
            // The watch is left untouched, so its current face and any running check carry on.
            emptyList()
        }

        is Event.Progress -> {
            // Only the current check reports to the ring.
            if (event.serial == s.watch.checkSerial && s.watch.isChecking) {
                s.progress = event.fill
            }
            emptyList()
        }

        is Event.Checked -> {
            // Only the current check's result counts.
            if (event.serial != s.watch.checkSerial || !s.watch.isChecking) {
                emptyList()
            } else {
                val acts = watchActs(FleetWatch.checked(s.watch, watchPrefix, event.serial, event.finding, now), s).toMutableList()
                s.progress = null
                s.checkedAt = now
                val finding = event.finding
                if (finding == null) {
                    s.lastCarries = null
                    acts += Act.Say("watch: not measured · there was no tunnel interface to ask through")
                    // No tunnel interface counts as carrying, the same way the unmeasured grant is
                    // treated in run(), so the walk is not failed for it.
                    acts += run(s, FleetMachine.watched(s.machine, true, "not measured"), now)
                } else {
                    s.lastCarries = finding.carries
                    if (finding.carries) {
                        // A carrying check restarts the no-internet retry count, so the next
                        // silent network begins again from the first delay.
                        s.roadSilentAsks = 0
                        acts += run(s, FleetMachine.watched(s.machine, true, finding.evidence), now)
                    } else when (event.road) {
                        SessionCarryVerdict.Road.Up ->
                            // The road answers and this interface does not
                            // carry.
                            acts += run(s, FleetMachine.watched(s.machine, false, finding.evidence), now)

                        SessionCarryVerdict.Road.NoPath -> {
                            // If the road is up again now, the reading says
                            // nothing about the tunnel: ask again.
                            if (event.roadSatisfiedNow) {
                                acts += watchActs(FleetWatch.ask(s.watch, FleetWatch.Trigger.RoadBlinked, now), s)
                            } else {
                                // The road went away during the check:
                                // wait for it.
                                acts += run(s, FleetMachine.road(s.machine, false, "the road went away during the check"), now)
                            }
                        }
                        // Off-tunnel reads happened and none carried: the
                        // network has no internet.
                        SessionCarryVerdict.Road.PathCarriesNothing -> {
                            // Counts no-internet checks since the last carrying one or the last
                            // Start. retryDelay is derived from this count.
                            s.roadSilentAsks += 1
                            val after = SessionCarryVerdict.retryDelay(s.roadSilentAsks)
                            acts += run(
                                s,
                                FleetMachine.road(
                                    s.machine, false,
                                    "nothing answers off the tunnel either — a network with no internet on it",
                                ),
                                now,
                            )
                            // Added after the machine's acts, so the road is first marked down and
                            // the re-ask is scheduled afterwards.
                            acts += Act.AskRoadAgain(after)
                        }
                    }
                }
                acts
            }
        }

        is Event.Road -> {
            s.pathUp = event.up
            run(s, FleetMachine.road(s.machine, event.up, event.why), now)
        }

        is Event.RoadMoved -> run(s, FleetMachine.roadMoved(s.machine, event.why), now)

        Event.RoadAskDue ->
            if (s.pathUp) run(s, FleetMachine.road(s.machine, true, "asking again whether the network carries now"), now)
            else emptyList()

        Event.AppFoundSilence -> {
            // Only a connected row can be found silent; an unmeasured
            // grant takes the app's word for it.
            if (s.machine.phase !is FleetMachine.Phase.Connected) emptyList()
            else if (s.measured) {
                watchActs(FleetWatch.ask(s.watch, FleetWatch.Trigger.AppFoundSilence, now), s)
            } else {
                // With no way to ask the tunnel, the app's report is recorded as a fresh "does not
                // carry" reading taken now. That is why the line says "for 0 s".
                s.lastCarries = false
                s.checkedAt = now
                buildList {
                    add(Act.Say("watch: lost · for 0 s · ${FleetWatch.Trigger.AppFoundSilence.words} · the extension cannot ask the tunnel itself (${s.unmeasuredWhy})"))
                    addAll(run(
                        s,
                        FleetMachine.watched(s.machine, false, FleetWatch.Trigger.AppFoundSilence.words),
                        now,
                    ))
                }
            }
        }

        is Event.Stopped ->
            // A failed walk only needs its watching stopped.
            if (s.machine.phase is FleetMachine.Phase.Failed) stopWatching(s)
            else run(s, FleetMachine.stopped(s.machine, event.why), now)
    }

    /**
     * Execute a machine program in order, folding observations back into
     * the right core. Acts the machine answers with mid-program join the
     * queue.
     */
    private fun run(s: State, acts: List<FleetMachine.Act>, now: Instant): List<Act> {
        val out = mutableListOf<Act>()
        // A queue rather than a plain loop, so acts that the machine answers with mid-program run
        // after the acts that were already pending, in order.
        val queue = ArrayDeque(acts)
        while (queue.isNotEmpty()) when (val a = queue.removeFirst()) {
            is FleetMachine.Act.Say -> out += Act.Say(a.line)
            is FleetMachine.Act.Raise -> {
                // Watching stops before every Raise, so a check still running for the previous row
                // is cancelled ahead of the new row's raise.
                out += stopWatching(s)
                out += Act.Raise(a.row)
            }
            FleetMachine.Act.RenewPort -> {
                // A new port starts the unanswered-flow judgment afresh.
                UnansweredFlow.forget(s.flow)
                out += Act.RenewPort(PortRenewal.Row)
            }
            FleetMachine.Act.Check -> {
                // Only the first Check of an up spell sets rowUpAt. Later checks on the same row
                // keep the earlier moment, so samples stay judged from when the row first came up.
                // stopWatching clears it for the next row.
                s.rowUpAt = s.rowUpAt ?: now
                if (s.measured) out += watchActs(FleetWatch.cameUp(s.watch, now), s)
                else {
                    out += Act.Say("watch: not measured · " + s.unmeasuredWhy)
                    // When the grant is unmeasured there is no real check. The machine's answer to
                    // "carries, not measured" is queued so it runs in this same loop, after the
                    // acts already waiting.
                    queue += FleetMachine.watched(s.machine, true, "not measured")
                }
            }
            is FleetMachine.Act.Fail -> out += Act.Fail(a.face)
        }
        // Observation goes quiet the moment the row is no longer up.
        if (!isUp(s.machine.phase)) out += stopWatching(s)
        // First reaching Connected: record the moment and report the
        // server once.
        val plan = s.plan
        // carriedSince is cleared only by reset(), so Carried goes out once per attempt.
        // Reconnects after that keep the first moment. report() uses it to tell Connecting and
        // Testing apart from Reconnecting.
        if (s.machine.phase is FleetMachine.Phase.Connected && s.carriedSince == null && plan != null) {
            s.carriedSince = now
            out += Act.Carried(plan.serverID)
        }
        return out
    }

    /**
     * Feed a sample to the unanswered-flow core while the row takes new
     * ports.
     */
    private fun flow(s: State, rx: Long?, tx: Long?, at: Instant, now: Instant): List<Act> {
        val row = s.machine
        // The flow is only judged while the row is up and takes new ports, and only when both
        // counters were read. Otherwise continuity is dropped so the next good sample starts
        // fresh.
        if (!FleetMachine.upOnARowThatTakesNewPorts(row) || rx == null || tx == null) {
            // No stream to judge — forget the sampling continuity.
            UnansweredFlow.forget(s.flow)
            return emptyList()
        }
        // Samples from before the row came up say nothing about it.
        val judgeSince = s.rowUpAt
        // A late sample stamped before rowUpAt is skipped without forgetting the flow. No sample
        // is judged before any check has set rowUpAt.
        if (judgeSince == null || at.isBefore(judgeSince)) return emptyList()
        return when (val verdict = UnansweredFlow.step(s.flow, rx, tx, at)) {
            is UnansweredFlow.Verdict.Quiet, is UnansweredFlow.Verdict.Rebased -> emptyList()
            is UnansweredFlow.Verdict.Held -> listOf(Act.Say("unanswered: ${verdict.reason} — holding this port for now"))
            is UnansweredFlow.Verdict.Renew -> {
                // A new port voids the watch's pending check; the watch
                // asks again afterwards if it must.
                val (renewalActs, trigger) = FleetWatch.voidForANewPort(s.watch)
                buildList {
                    add(Act.Say("unanswered: ${verdict.reason}"))
                    addAll(watchActs(renewalActs, s))
                    add(Act.RenewPort(PortRenewal.UnansweredFlow))
                    if (trigger != null) addAll(watchActs(FleetWatch.ask(s.watch, trigger, now), s))
                }
            }
        }
    }

    /**
     * Translate the watch's acts, keeping the ring's progress in step.
     */
    private fun watchActs(acts: List<FleetWatch.Act>, s: State): List<Act> = acts.map {
        when (it) {
            is FleetWatch.Act.Say -> Act.Say(it.line)
            is FleetWatch.Act.Check -> {
                // The ring shows a fresh check as settling.
                s.progress = SessionCarryVerdict.ringFill(SessionCarryVerdict.CheckStage.Settling)
                Act.Check(it.serial)
            }
            is FleetWatch.Act.CancelCheck -> { s.progress = null; Act.CancelCheck(it.serial) }
        }
    }

    /**
     * The row is no longer up: cancel any running check, stand the watch
     * down and clear the flow and ring state.
     */
    private fun stopWatching(s: State): List<Act> {
        // The cancel is taken before wentDown, so it names the check that was running when the row
        // went down.
        val acts = if (s.watch.isChecking) listOf<Act>(Act.CancelCheck(s.watch.checkSerial)) else emptyList()
        FleetWatch.wentDown(s.watch)
        UnansweredFlow.forget(s.flow)
        s.rowUpAt = null
        s.progress = null
        return acts
    }

    private fun isUp(phase: FleetMachine.Phase): Boolean =
        phase is FleetMachine.Phase.Judging || phase is FleetMachine.Phase.Connected

    /**
     * The live readout the status surface renders. Null until the
     * attempt knows its plan.
     */
    fun report(s: State, now: Instant): FleetSessionReport? {
        val plan = s.plan ?: return null
        val phase = s.machine.phase
        val row = when {
            phase == FleetMachine.Phase.Idle -> null
            phase is FleetMachine.Phase.Raising -> phase.row
            phase is FleetMachine.Phase.Judging -> phase.row
            phase is FleetMachine.Phase.Connected -> phase.row
            phase is FleetMachine.Phase.WaitingForNetwork -> phase.row
            else -> null
        }
        val reportPhase = when {
            phase is FleetMachine.Phase.Raising -> if (s.carriedSince == null)
                FleetSessionReport.Phase.Connecting else FleetSessionReport.Phase.Reconnecting
            phase is FleetMachine.Phase.Judging -> if (s.carriedSince == null)
                FleetSessionReport.Phase.Testing else FleetSessionReport.Phase.Reconnecting
            phase is FleetMachine.Phase.Connected -> FleetSessionReport.Phase.Connected
            phase is FleetMachine.Phase.WaitingForNetwork -> FleetSessionReport.Phase.WaitingForNetwork
            phase is FleetMachine.Phase.Failed -> FleetSessionReport.Phase.Failed
            else -> FleetSessionReport.Phase.Idle
        }
        val failure = (phase as? FleetMachine.Phase.Failed)?.face
        // getOrNull gives null fields for a row index outside the plan instead of throwing.
        val current = row?.let { plan.rows.getOrNull(it) }
        return FleetSessionReport(
            serverID = plan.serverID,
            node = plan.node,
            phase = reportPhase,
            row = row?.let { it + 1 },
            rows = plan.rows.size,
            protocolName = current?.protocolName,
            endpoint = current?.endpoint,
            attempt = s.machine.attempt,
            face = failure,
            carriedSince = s.carriedSince,
            checkedAt = s.checkedAt,
            carries = s.lastCarries,
            progress = s.progress,
            updatedAt = now,
        )
    }
}
