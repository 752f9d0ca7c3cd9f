package com.valsalia.android.tunnel

import android.os.SystemClock
import android.util.Log
import com.valsalia.android.journal.Journal
import com.valsalia.core.logic.FleetAttemptTable
import com.valsalia.core.logic.FleetPlan
import com.valsalia.core.logic.FleetSession
import com.valsalia.core.logic.FleetSessionReport
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TunnelController(
    internal val engine: TunnelEngine,
    /** The device's SDK level, passed to the row planner. */
    private val sdkInt: Int,
    /** The clock the session's start times are read from. */
    private val clock: () -> Long,
    /** Supplies the device's WireGuard private key to the row planner. */
    private val wgPrivateKey: () -> ByteArray,
    private val fleet: FleetHands,
    /** Scopes the fleet cycle's coroutines. */
    private val scope: CoroutineScope,
) {
    @Volatile
    internal var ai: AiSession? = null

    @Volatile
    private var fleetJob: Job? = null

    @Volatile
    internal var fleetRun: FleetRun? = null

    @Volatile
    internal var live: Live? = null

    private var published: TunnelState? = null

    /** Marks the context the walk's start answer is computed in. */
    private class InCommand : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<InCommand>
    }

    private suspend fun walk(
        run: FleetRun,
        plan: FleetPlan,
        why: String,
        measured: Boolean,
        unmeasuredWhy: String,
    ): FleetDriver.StartAnswer? {
        val ended = fleetRun
        if (ended != null) {
            // The flag is true only when the ending run and the new run are carried by the same AI
            // session.
            endRun(ended, "another walk began", ended.ai != null && ended.ai === run.ai)
        }
        run.plan = plan
        // The old run is ended before this one becomes current. publishWord and raiseRow ignore
        // any run that is not fleetRun.
        fleetRun = run
        fleetJob = run.job
        // An interface the AI session held moves over to this run.
        run.ai?.let { ai ->
            ai.held?.let { held ->
                ai.held = null
                hold(run, held)
            }
        }
        startSweep(run)
        // The run's word is followed on a child of the run's job.
        CoroutineScope(scope.coroutineContext + run.job).launch(
            CoroutineName("fleet word") + inherited(),
        ) { run.driver.word.collect { publishWord(run) } }
        val answer = try {
            withContext(InCommand()) {
                run.driver.start(plan, measured, unmeasuredWhy, why)
            }
        } catch (failed: Throwable) {
            // A start that fails or is cancelled ends the run before the failure goes on.
            val reason = if (failed is CancellationException) "the connect was called off"
            else "the start failed (${failed.javaClass.simpleName})"
            // Cancellation is caught too, so the run is always ended. Rethrowing keeps the
            // cancellation or failure visible to the caller.
            endRun(run, reason)
            throw failed
        }
        // The run can be ended while start is pending, for example by another walk. In that case
        // null is returned instead of the answer.
        if (run.ended) return null
        when (answer) {
            is FleetDriver.StartAnswer.Failed -> {
                // A run carried by an AI session ends; any other run fails the fleet.
                if (run.ai != null) endRun(run, "no row came up", true)
                else failFleet(run, answer.why)
                return answer
            }
            FleetDriver.StartAnswer.Stands -> Unit
        }
        // With no tunnel up and nothing held, the first row's interface is held while the walk waits.
        if (live == null && run.held == null) holdForTheRoad(run, plan)
        run.driver.run()
        startSampler(run)
        publishWord(run)
        return answer
    }

    /**
     * Raises one row: plans it, then brings the tunnel up on it through [raiseOn].
     * Returns the failure word, or null when the row is up.
     */
    private fun raiseRow(run: FleetRun, row: FleetAttemptTable.Row): String? {
        if (run.ended || fleetRun !== run) return "the session was put down"
        run.fatal?.let { return it }
        publishWord(run)
        // The flag asks the planner to drop the routing lists.
        val answerOnce: (Boolean) -> TunnelPlan.Result = { consented ->
            TunnelPlan.prepareRow(run.server, row, sdkInt, run.lan, wgPrivateKey, null, run.routing.asked, run.routing.russian, consented || run.routing.listRefused)
        }
        val laid = when (val a = answerOnce(false)) {
            is TunnelPlan.Refused -> {
                val line = "${run.word} server=${run.serverID} ${rowWord(row)}: refused (${a.code})"
                Journal.say("WaymarkTunnel", line)
                return "engine start FAILED: ${a.text}"
            }
            is TunnelPlan.Ready -> a
        }
        // Checked after planning and before any engine or interface work, so a closed controller
        // touches nothing.
        if (!scope.isActive) return "the controller was closed"
        tape(run, FleetTarget(run.server, FleetPlan.rung(row, run.server), emptyList()).engineLine)
        return try {
            raiseOn(run, row, laid) {
                // The row planned again without its lists, kept only if its family is the same.
                (answerOnce(true) as? TunnelPlan.Ready)?.takeIf { ready -> ready.family == laid.family }
            }
        } catch (crashed: Exception) {
            Log.e(
                "WaymarkTunnel",
                "fleet server=${run.serverID}: the raise failed unexpectedly (${crashed.javaClass.name})",
            )
            "the raise failed unexpectedly (${crashed.javaClass.simpleName})"
        }
    }

    private fun raiseOn(run: FleetRun, row: FleetAttemptTable.Row, laid: TunnelPlan.Ready, whole: () -> TunnelPlan.Ready?): String? {
        var active = laid
        val line = "${run.word} server=${run.serverID}"
        val t0 = SystemClock.elapsedRealtime()
        val before = live
        return if (before == null) {
            // The first row: protect, establish, start the engine.
            engine.protect()
            val established = try {
                establishLaid(active, { it.plan }, line, whole)
            } catch (vetoed: Exception) {
                Journal.say("WaymarkTunnel", "$line: establish() threw ${vetoed.javaClass.name}")
                engine.unprotect()
                run.fatal = "The system refused the tunnel settings."
                return "the system refused the tunnel settings"
            }
            active = established.first
            val fd = established.second
            if (fd == null) {
                Journal.say("WaymarkTunnel", "$line: establish() returned null (no VPN consent)")
                engine.unprotect()
                run.fatal = "VPN permission is not granted. Allow Waymark to set up a VPN and try again."
                return "no VPN consent"
            }
            val engineError = engine.start(active.engine, fd)
            if (engineError != null) {
                // The interface stays held with no engine.
                Journal.say("WaymarkTunnel", "$line: the engine did not start (${active.engine.word}); its interface is held with no engine")
                hold(run, fd)
                return "engine start FAILED: ${Companion.startRefusal(engineError)}"
            }
            // A session that already left keeps the time it left.
            val leftAt = run.ai?.leftSince ?: clock()
            raisedOn(
                run,
                row,
                active,
                fd,
                since = leftAt,
                establishMs = SystemClock.elapsedRealtime() - t0,
                listRefused = active !== laid,
            )
        } else {
            // A later row: the new interface is laid while the old one is still up.
            if (before.home != null) engine.protect()
            // An Xray engine is stopped before the new interface is established.
            val oldEngine = before.xray
            val hadEngine = oldEngine != null
            if (hadEngine && engine.stop() != null) {
                Log.w("WaymarkTunnel", "fleet: the engine reported an error on stop")
            }
            var next = active
            var fd: OnceFd? = null
            var reason = "returned null"
            try {
                val relaid = establishLaid(active, { it.plan }, line, whole)
                next = relaid.first
                fd = relaid.second
            } catch (vetoed: Exception) {
                reason = "threw ${vetoed.javaClass.name}"
            }
            if (fd == null) {
                Journal.say("WaymarkTunnel", "$line: establish() $reason")
                // reason keeps "returned null" unless establish threw, which separates the consent
                // message from the refusal message.
                run.fatal = if (reason != "returned null") "The system refused the tunnel settings." else "VPN permission is not granted. Allow Waymark to set up a VPN and try again."
                if (oldEngine == null) {
                    if (before.home != null) engine.unprotect()
                    return "establish() $reason"
                }
                // The stopped Xray engine is started again on the old interface.
                if (engine.start(oldEngine, before.fd) != null) {
                    before.fd.close()
                    live = null
                    engine.unprotect()
                    Journal.say("WaymarkTunnel", "$line: establish() $reason, and the engine did not come back on the old fd")
                }
                return "establish() $reason"
            }
            if (!hadEngine && engine.stop() != null) Log.w("WaymarkTunnel", "fleet: the engine reported an error on stop")
            // The new engine starts before the old fd is closed, and the old fd is closed whether
            // or not the start succeeds.
            val startError = engine.start(next.engine, fd)
            before.fd.close()
            if (before.home != null) endHomeSession()
            if (startError != null) {
                // After the old fd is closed, a failed start leaves no live tunnel. The new fd is
                // held instead, so the interface is not lost.
                live = null
                run.rowUp = null
                hold(run, fd)
                Journal.say("WaymarkTunnel", "$line: the engine did not start on the new fd (${next.engine.word}); its interface is held with no engine")
                return "engine start FAILED: ${Companion.startRefusal(startError)}"
            }
            raisedOn(
                run,
                row,
                next,
                fd,
                since = if (before.fleet !== run) run.ai?.let { session ->
                    // The same AI session keeps its start time across runs.
                    if (before.fleet?.ai === session) before.since else clock()
                } ?: clock() else before.since,
                establishMs = SystemClock.elapsedRealtime() - t0,
                listRefused = next !== laid,
            )
        }
    }

    /** Records the raised row as the live tunnel and releases any held interface. */
    private fun raisedOn(
        run: FleetRun,
        row: FleetAttemptTable.Row,
        laid: TunnelPlan.Ready,
        fd: OnceFd,
        since: Long,
        establishMs: Long,
        listRefused: Boolean = false,
    ): String? {
        val plan = laid.plan
        // Once recorded, listRefused makes every later prepareRow in this run drop the routing
        // lists.
        if (listRefused) run.routing = run.routing.refused()
        live = Live(
            plan.target,
            plan.place,
            plan.name,
            since,
            fd,
            laid.engine as? TunnelPlan.Engine.Xray,
            alwaysOnNow(run.systemStart || run.alwaysBefore),
            run.where.country,
            run.where.countryCode,
            null,
            laid.engine.road,
            lockdownNow(),
            plan.split,
            run,
            run.press,
        )
        run.rowUp = row
        // The interface held while waiting is released only after live points at the new fd.
        run.held?.let { stale ->
            run.held = null
            stale.close()
        }
        Journal.say("WaymarkTunnel", "${run.word} server=${run.serverID} ${rowWord(row)}: up engine=${laid.engine.word} establish_ms=$establishMs")
        return null
    }

    /** Establishes the first row's interface and holds it with no engine while the walk waits for the network. */
    private fun holdForTheRoad(run: FleetRun, plan: FleetPlan) {
        // An empty plan holds nothing.
        val row = plan.rows.firstOrNull() ?: return
        val line = "${run.word} server=${run.serverID}"
        val answerOnce: (Boolean) -> TunnelPlan.Result = { consented ->
            TunnelPlan.prepareRow(run.server, row, sdkInt, run.lan, wgPrivateKey, null, run.routing.asked, run.routing.russian, consented || run.routing.listRefused)
        }
        val laid = when (val a = answerOnce(false)) {
            is TunnelPlan.Refused -> {
                Journal.say("WaymarkTunnel", "$line ${rowWord(row)}: waits for the network \u2014 no interface to hold (${a.code})")
                return
            }
            is TunnelPlan.Ready -> a
        }
        engine.protect()
        val established = try {
            establishLaid(laid, { it.plan }, line) {
                (answerOnce(true) as? TunnelPlan.Ready)?.takeIf { ready -> ready.family == laid.family }
            }
        } catch (vetoed: Exception) {
            Journal.say(
                "WaymarkTunnel",
                "$line: establish() threw ${vetoed.javaClass.name} (the interface held while the walk waits for the network)",
            )
            engine.unprotect()
            run.fatal = "The system refused the tunnel settings."
            return
        }
        val moved = established.first
        val fd = established.second
        if (fd == null) {
            Journal.say("WaymarkTunnel", "$line: establish() returned null (no VPN consent; the interface held while the walk waits for the network)")
            engine.unprotect()
            run.fatal = "VPN permission is not granted. Allow Waymark to set up a VPN and try again."
            return
        }
        // A replan that came back changed means the lists were refused. This is remembered just as
        // in raisedOn.
        if (moved !== laid) run.routing = run.routing.refused()
        hold(run, fd)
        Journal.say("WaymarkTunnel", "$line ${rowWord(row)}: waits for the network \u2014 its interface held with no engine until the road returns")
    }

    /** Holds [fd] for the run, closing the descriptor it held before unless it is the same one. */
    private fun hold(run: FleetRun, fd: OnceFd) {
        // Holding the same fd again must not close it.
        run.held?.let { old ->
            if (old !== fd) old.close()
        }
        run.held = fd
    }

    /** Renews the engine's local port for the live run and tapes the result. */
    private fun renewRowPort(run: FleetRun, why: FleetSession.PortRenewal) {
        // Renewal is only for the run that owns the live tunnel.
        if (run.ended || fleetRun !== run || live?.fleet !== run) return
        val row = if (why == FleetSession.PortRenewal.Row) {
            // The report's row number counts from one.
            run.driver.word.value?.row?.let { run.plan?.rows?.getOrNull(it - 1) }
        } else {
            null
        }
        // rowUp changes only for a Row renewal with a valid index. For example, row 1 maps to
        // rows[0], while row 0 or a number past the end leaves rowUp as it is.
        if (row != null) run.rowUp = row
        val socket = engine.renewLocalPort()
        tape(run, "${why.prefix}: ${if (socket == null) "the port could not be renewed" else "local port $socket"}")
    }

    /** Passes the driver's current word to the sweep and publishes the state it makes. */
    internal fun publishWord(run: FleetRun) {
        // Only the current run may publish.
        if (run.ended || fleetRun !== run) return
        val report = run.driver.word.value ?: return
        run.sweeping?.let { own ->
            try {
                own.sweeper.session(report.phase == FleetSessionReport.Phase.Connected)
            } catch (ignored: CancellationException) {
                throw ignored
            } catch (watcherFailed: Exception) {
                Log.e("WaymarkTunnel", "carry: the sweep's session word failed unexpectedly (${watcherFailed.javaClass.name})")
            }
        }
        val state = fleetState(run, report, notice = null) ?: return
        // A state equal to the last published one is not sent again.
        if (state != published) publish(state)
    }

}
