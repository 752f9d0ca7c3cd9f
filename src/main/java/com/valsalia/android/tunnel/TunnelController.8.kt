package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.android.journal.Journal
import com.valsalia.core.logic.FleetAttemptTable
import com.valsalia.core.logic.FleetSessionReport
import com.valsalia.core.logic.FleetTable
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.Server
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class TunnelController(
    internal val engine: TunnelEngine,
    internal val host: TunnelHost,
    private val scope: CoroutineScope,
    private val clock: () -> Long,
    private val lanBypass: () -> Boolean,
    private val transportChoice: () -> TransportChoice = { TransportChoice.Auto },
    private val instant: () -> Instant = { Instant.now() },
    // Null on a build without the replacement ladder.
    private val fleet: FleetHands? = null,
    // Per-node carry knowledge, keyed by operator ASN.
    private val carryMemory: () -> Map<Long, NodeCarrySweep> = { emptyMap() },
    private val sweep: SessionSweepHands? = null,
    private val serverList: () -> List<Server> = { emptyList() },
    private val lastWorking: () -> Long? = { null },
    private val pings: () -> Map<Long, Int> = { emptyMap() },
    // Debug lever: when non-null, only these server ids enter the AI table.
    private val aiTableOnly: () -> Set<Long>? = { emptySet() },
) {
    // Guards aiJobs and the session's operatorWait, inFlight and calledOff updates.
    private val lock: Any = Any()

    private val aiJobs: MutableSet<Job> = mutableSetOf()

    /** What the panel last saw, or null where nothing was ever shown. */
    private var published: TunnelState? = null

    /** A held interface left behind for the next AI walk to take over. */
    @Volatile private var rowLeft: OnceFd? = null

    private var rowLeftProtected = false

    /** The live connect_AI session, if one is open. */
    @Volatile internal var ai: AiSession? = null

    /** The live fleet run (one at a time), if any. */
    @Volatile internal var fleetRun: FleetRun? = null

    @Volatile internal var live: Live? = null

    private fun fleetState(
        run: FleetRun,
        word: FleetSessionReport,
        notice: String?,
    ): TunnelState? {
        // An ended run never shows a state.
        if (run.ended) return null
        return wordState(run, word, notice)
    }

    private fun sampleFleet(fleet: FleetHands, run: FleetRun) {
        val book =
            try {
                fleet.activeBook()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic catch below never swallows it.
                throw e
            } catch (e: Exception) {
                Log.e("ValsaLiaTunnel", "fleet server=${run.serverID}: the report read failed")
                null
            }
        // A run that ended, or was replaced, while the report was read publishes nothing, so a
        // stale run never overwrites a newer one.
        if (book == null || run.ended) return
        if (fleetRun !== run) return
        val state = fleetState(run, book, null)
        if (state != null) publish(state)
    }

    private fun wordState(
        run: FleetRun,
        word: FleetSessionReport,
        notice: String?,
    ): TunnelState? {
        // Phases outside PHASE_WORDS, or a report lacking a row or protocol name, produce no
        // state.
        if (word.phase !in FleetFacts.PHASE_WORDS) return null
        val phase = word.phase
        val row = word.row ?: return null
        val rows = word.rows
        val protocolName = word.protocolName ?: return null
        val facts =
            FleetFacts(
                phase,
                row,
                rows,
                protocolName,
                run.ai != null,
                if (word.carries == true) word.checkedAt?.toEpochMilli() ?: 0L else 0L,
                FleetFacts.ring(word.phase, word.progress),
            )
        // A live session counts only when it belongs to this run.
        val up = this.live?.takeIf { it.fleet === run }
        // A run that carries (or has carried past its connecting phase) shows its live session as Connected.
        val carrying =
            word.phase == FleetSessionReport.Phase.Connected ||
                (word.carriedSince != null && word.phase != FleetSessionReport.Phase.Connecting)
        if (up != null && carrying) {
            return connectedState(up, notice).copy(
                trace = word.phase == FleetSessionReport.Phase.WaitingForNetwork,
                facts = facts,
            )
        }
        return TunnelState.Connecting(
            run.target,
            run.place,
            run.name,
            run.since,
            up?.alwaysOn ?: run.alwaysBefore,
            notice = notice,
            facts = facts,
        )
    }

    /** Fail a fleet run on the surface it held: its own live session goes down, others are dropped or kept as they stand. */
    internal fun failFleet(
        run: FleetRun,
        face: String,
    ) {
        // The run's own fatal text wins over the surface text passed in.
        val fatal = run.fatal ?: face
        val faces = FleetAiWalk.EndKind.Failed.word
        endRun(run, "the walk failed")
        val up = live
        if (up != null && up.fleet === run) {
            takeDown(up, "the walk failed")
            publish(TunnelState.Error(fatal, run.target, clock(), null, faces))
        } else if (up != null && run.routingChanged) {
            dropLive(up, fatal, run.target, faces = faces)
        } else if (up != null && orphaned(up)) {
            dropLive(
                up,
                fatal,
                run.target,
                note = "no walk watches the session up any more — it goes down, never Connected unwatched",
                faces = faces,
            )
        } else if (up != null) {
            // With a run fatal the kept session shows a switch notice; otherwise it shows the
            // surface text.
            publish(liveState(up, if (run.fatal != null) switchNotice(run.place) else fatal))
        } else {
            publish(TunnelState.Error(fatal, run.target, clock(), null, faces))
        }
    }

    /** Bring a session's hole down: stop the engine, close the interface fd, clear the field. */
    private fun takeDown(
        up: Live,
        why: String,
    ) {
        // A stop error is only logged; the fd is still closed and the field still cleared.
        if (engine.stop() != null) Log.w("ValsaLiaTunnel", "fleet: the engine reported an error on stop")
        up.fd.close()
        // The field is cleared only if it still holds this session, so a newer live session is
        // never wiped.
        if (live === up) live = null
        engine.unprotect()
        Journal.say(
            "ValsaLiaTunnel",
            "fleet server=${up.serverID}: the session goes down — $why engine=${up.engine}",
        )
    }

    /**
     * End a fleet run: put its end down, stop the driver, cancel its job and clear the slot. With keepTheSweep, a run
     * whose AI session still walks hands its held interface back to that session; otherwise the sweep ends and the
     * held interface is left or closed.
     */
    private fun endRun(
        run: FleetRun,
        why: String,
        keepTheSweep: Boolean = false,
    ) {
        // The end is put down before the driver stops and the job is cancelled, and the slot is
        // cleared only if it still holds this run.
        run.end.putDown()
        run.driver.stop(why)
        run.job.cancel()
        if (fleetRun === run) fleetRun = null
        val owner = run.ai
        if (keepTheSweep && owner != null && !owner.ended) {
            run.sweeping = null
            val kept = run.held
            if (kept != null) {
                run.held = null
                // The owner's previous held interface is closed unless it is the same one being
                // handed over, which must stay open.
                owner.held?.takeIf { it !== kept }?.close()
                owner.held = kept
            }
            return
        }
        endSweep(run, why)
        val kept = run.held
        if (kept != null) {
            run.held = null
            // With an AI session owning the run and nothing live, the interface is left for the
            // next walk instead of closed.
            if (owner != null && live == null) {
                leaveTheHole(kept, owner.alwaysBefore || alwaysOnAnswer(), why)
                return
            }
            kept.close()
            // The engine stays protected while a live session still uses it.
            if (live == null) engine.unprotect()
            Journal.say("ValsaLiaTunnel", "fleet server=${run.serverID}: the held interface goes — $why")
        }
    }

    private fun startSampler(run: FleetRun) {
        val handles = fleet ?: return
        // The run's job is the parent, so cancelling the run also cancels its sampler.
        CoroutineScope(scope.coroutineContext + run.job).launch(
            CoroutineName("fleet sampler") + inherited(),
        ) { sampleFleet(handles, run) }
    }

    /** Journal a fleet line through the fleet hands, masking the run's endpoints. */
    private fun tape(
        run: FleetRun,
        line: String,
    ) {
        try {
            // The endpoints of every plan row and the run's own server are masked out of the line.
            fleet?.say(Companion.masked(line, run.plan?.rows?.map { row -> row.endpoint }.orEmpty() + run.server.endpoint))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "fleet server=${run.serverID}: the tape failed unexpectedly (${e.javaClass.name})")
        }
    }

    /** A row's wire word: the protocol name, with `+port` where the row takes a new local port. */
    private fun rowWord(row: FleetAttemptTable.Row): String = row.protocolName + if (row.newLocalPort) "+port" else ""

    private fun sessionList(session: AiSession): List<Server> = session.list ?: listNow()

    private fun listNow(): List<Server> =
        try {
            serverList()
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "fleet AI: the list did not read (${e.javaClass.name})")
            emptyList()
        }

    private fun buildAiTable(
        session: AiSession,
        asn: Long?,
        transport: TransportChoice,
    ): FleetTable {
        val list = sessionList(session)
        val only =
            try {
                aiTableOnly()
            } catch (e: Exception) {
                Log.e("ValsaLiaTunnel", "fleet AI: the debug lever did not read (${e.javaClass.name}); no node in the table")
                emptySet()
            }
        // A null set lets every node in; an empty set, as also on a read failure, lets none in.
        val nodes = list.filter { only == null || it.id in only }
        val operator = asn ?: listsOperator(list)
        // Carry memory is read only for an operator given by the caller, never for one inferred
        // from the list.
        val memory = if (asn != null) readAiMemory(asn) else null
        // The anchor: the walk's current node, else the session's kept first node, else the live one, else the last working.
        val anchor =
            session.walk.here?.id
                ?: session.keptFirst
                ?: live?.serverID
                ?: try {
                    lastWorking()
                } catch (e: Exception) {
                    null
                }
        return FleetTable.make(
            FleetTable.Inputs(
                nodes,
                operator,
                memory,
                transport,
                Roads.capabilities,
                pingsNow(),
                anchor,
                session.routing.asked,
                session.country,
            ),
            instant(),
        )
    }

    private fun pingsNow(): Map<Long, Int> =
        try {
            pings()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Journal.say("ValsaLiaTunnel", "connect AI: the app's pings did not read (${e.javaClass.simpleName}); the table without them")
            emptyMap()
        }

    private fun readAiMemory(asn: Long): NodeCarrySweep? =
        try {
            carryMemory()[asn]
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Journal.say("ValsaLiaTunnel", "connect AI: the carry memory did not read (${e.javaClass.simpleName}); the table without it")
            null
        }

    internal fun aiTape(line: String) {
        try {
            fleet?.say(Companion.masked(line, emptyList()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "fleet AI: the tape failed unexpectedly (${e.javaClass.name})")
        }
    }

    private suspend fun runConnectAI(
        command: Command.ConnectAI,
        redialOf: AiSession? = null,
        routingChanged: Boolean = false,
    ) {
        if (!getWalks()) {
            Journal.say(
                "ValsaLiaTunnel",
                "connect AI refused: this build walks no AI table" + (if (fleet == null) " (no hands)" else ""),
            )
            failConnect("The server is unavailable. Pick another.", null, faces = FleetAiWalk.EndKind.Refused.word)
            return
        }
        val current = this.ai
        // A fresh press for the same walk on a live, unended session changes nothing and answers
        // with the current state; a redial always replaces it.
        if (redialOf == null && current != null && !current.ended && sameWalk(current.country, command.country)) {
            Journal.say("ValsaLiaTunnel", "connect AI: the session of ${current.what} walks already; nothing to do")
            val state = live?.let { liveState(it) } ?: current.moving?.let { movingState(current, it) }
            answerWith(state, current.press)
            return
        }
        if (current != null) {
            putDownAi(current, if (redialOf != null) "a redial" else "another walk pressed", "replaced")
        }
        val bypass = lanBypass()
        // The transport slot is honoured only when a country was asked; a walk with no country
        // always uses Auto.
        val slot = if (command.country != null) transportChoice() else TransportChoice.Auto
        val transport = Roads.honoured(slot)
        val routing = readRouting("connect AI")
        val pressed = !command.systemStart && !command.automatic
        // A system start, an always-on live session or an always-on hole left behind all make the
        // session count as always-on from the start.
        val alwaysBefore = command.systemStart || live?.alwaysOn == true || alwaysOnLeft()
        val session =
            AiSession(
                command.country,
                if (pressed) command.asn else null,
                command.systemStart,
                command.automatic,
                alwaysBefore,
                bypass,
                routing,
                transport,
                redialOf != null,
                routingChanged,
                redialOf?.walk?.here?.id,
            )
        this.ai = session
        Journal.say(
            "ValsaLiaTunnel",
            "connect AI: lan_bypass=$bypass transport=${transport.rawValue}" +
                (if (transport != slot) " slot=${slot.rawValue}" else ""),
        )
        val operator = session.walk.asn?.let { "AS$it" } ?: "no operator heard"
        aiTape("fleet: ${session.line} — opens for $operator")
        if (!session.pressed) holdTheStart(session)
        val announce = redialOf != null || !session.pressed
        val hands = this.sweep?.takeIf { getSweeps() }
        if (hands != null) {
            session.ask = ProviderAsk { asn, label, sweepHands -> lookUpForTheSession(session, asn, label, sweepHands) }
            watchTheRoad(session)
            if (!session.pressed || command.asn == null) {
                // No operator known yet: wait for it in the background and show the waiting state.
                session.walk.await(announce, !session.pressed)
                aiTape("fleet: ${session.line} waits for this network's operator")
                val wait =
                    scope.launch(CoroutineName("operator wait") + inherited(session), CoroutineStart.LAZY) {
                        hands.awaitOperator(session)
                    }
                wait.invokeOnCompletion {
                    synchronized(lock) { aiJobs.remove(wait) }
                    host.settled()
                }
                val ownJob = coroutineContext[Job]
                // Adding the job, storing it on the session, starting it and reading this
                // coroutine's state happen under one lock, so code holding the lock sees all of
                // them or none.
                synchronized(lock) {
                    aiJobs.add(wait)
                    session.operatorWait = wait
                    wait.start()
                    // If the calling coroutine was already cancelled, the session is marked called
                    // off rather than left waiting for an operator.
                    if (ownJob != null && !ownJob.isActive) session.calledOff = true
                }
                // A hole left by an earlier walk is taken over by this session, closing any other
                // interface it held.
                val left = rowLeft
                if (left != null) {
                    rowLeft = null
                    rowLeftProtected = false
                    session.held?.takeIf { it !== left }?.close()
                    session.held = left
                }
                writeNotes(session)
                // The waiting state is published only when it differs from what the panel last
                // saw.
                waitingState(session).takeIf { it != published }?.let { publish(it) }
                return
            }
        }
        val ownJob = coroutineContext[Job]
        val calledOff =
            synchronized(lock) {
                // inFlight is set and calledOff read under the same lock, so a call-off is either
                // seen here or made after the session counts as in flight.
                session.inFlight = true
                if (ownJob != null && !ownJob.isActive) session.calledOff = true
                session.calledOff
            }
        if (calledOff) {
            session.inFlight = false
            // Throws CancellationException when this coroutine was cancelled; otherwise it returns
            // quietly without opening the walk.
            coroutineContext.ensureActive()
            return
        }
        carryOut(session, session.walk.open(announce))
    }
}
