package com.valsalia.android.tunnel

import android.os.SystemClock
import android.util.Log
import com.valsalia.android.journal.Journal
import com.valsalia.core.models.HomeConnectResult
import com.valsalia.core.models.HomeOutcome
import com.valsalia.core.models.HomeResolveResult
import java.util.concurrent.CancellationException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred

class TunnelController private constructor(
    private val engine: TunnelEngine,
    private val host: TunnelHost,
    private val clock: () -> Long,
    private val home: HomeCalls,
    private val fleet: FleetHands,
    private val pressing: ThreadLocal<Press?>,
) {
    @Volatile
    private var live: Live? = null

    @Volatile
    private var fleetRun: FleetRun? = null

    private var touched = false
    private var routingChange: Boolean = false

    /** Handed to the abandon callback when the work was dropped before the home worker started it. */
    private class NeverRan : CancellationException("cancelled before the home worker took it")

    private suspend fun switchToHome(
        bridge: HomeCalls,
        old: Live,
        target: TunnelTarget.Home,
        plan: TunnelPlan,
        resolved: HomeResolveResult,
        started: Long,
        systemStart: Boolean,
        routing: Routing,
    ) {
        touched = true
        val xray = old.xray
        val engineWasUp = old.xray != null
        // A running engine is stopped before the new interface is laid; otherwise it is stopped once the new fd exists.
        if (engineWasUp && engine.stop() != null) {
            Log.w("ValsaLiaTunnel", "switch: the engine reported an error on stop")
        }
        /**
         * This stays "returned null" only when establishLaid gave no fd without throwing. That
         * case is reported as missing VPN permission.
         */
        var why = "returned null"
        val (laid, fd) =
            try {
                establishLaid(
                    plan,
                    { },
                    "switch ${old.target.word}->${target.word}",
                    wholeHome(target, plan, resolved, routing),
                )
            } catch (e: Exception) {
                why = "threw ${e.javaClass.name}"
                // The plan is kept as laid so the destructuring still works. Only fd matters on
                // this path.
                plan to null
            }
        if (fd == null) {
            releaseQuietly(bridge, resolved)
            val refusal =
                if (why == "returned null") {
                    "VPN permission is not granted. Allow ValsaLia to set up a VPN and try again."
                } else {
                    "The system refused the tunnel settings."
                }
            // A routing change has no old session to fall back to, so it is dropped outright.
            if (routingChange) {
                Log.i("ValsaLiaTunnel", "switch ${old.target.word}->${target.word} failed: establish() $why")
                dropLive(old, refusal, target, xray == null)
                return
            }
            if (xray == null) {
                Log.i(
                    "ValsaLiaTunnel",
                    "switch ${old.target.word}->${target.word} failed: establish() $why; the old session never stopped",
                )
                keepOrDrop(old, switchNotice(plan.place), refusal, target)
                return
            }
            // The engine had been stopped above. It is started again on the old fd so the old
            // session survives a failed switch.
            if (engine.start(xray, old.fd) != null) {
                // The engine is lost, so the old fd, live state and fleet runs are all torn down
                // before the error is published.
                old.fd.close()
                live = null
                engine.unprotect()
                Log.i(
                    "ValsaLiaTunnel",
                    "switch ${old.target.word}->${target.word} failed: establish() $why" +
                        ", and the engine did not come back on the old fd",
                )
                old.fleet?.let { endRun(it, "the switch lost the session") }
                fleetRun?.let { endRun(it, "the switch lost the session") }
                publish(
                    TunnelState.Error(
                        message = "Could not switch servers, and the previous connection was lost.",
                        target = target,
                        at = clock(),
                        attempt = null,
                    ),
                )
                return
            }
            Log.i(
                "ValsaLiaTunnel",
                "switch ${old.target.word}->${target.word} failed: establish() $why; the engine is back on the old fd",
            )
            keepOrDrop(old, switchNotice(plan.place), refusal, target)
            return
        }
        /**
         * From here on the new fd exists. The old session is taken down fully before the home
         * session is raised on the new interface.
         */
        old.fleet?.let { endRun(it, "a home node was chosen") }
        fleetRun?.let { endRun(it, "a home node was chosen") }
        if (!engineWasUp && engine.stop() != null) {
            Log.w("ValsaLiaTunnel", "switch: the engine reported an error on stop")
        }
        old.fd.close()
        if (old.home != null) {
            endHomeSession()
        }
        live = null
        engine.unprotect()
        Log.i(
            "ValsaLiaTunnel",
            "switch ${old.target.word}->${target.word}: the old session is down; punching on the new interface",
        )
        val alwaysOn = old.alwaysOn
        // A plan the system would not take as laid means the routing was refused.
        val nextRouting = if (laid === plan) routing else routing.refused()
        raiseHome(bridge, target, laid, resolved, fd, started, systemStart, alwaysOn, nextRouting)
    }

    private suspend fun raiseHome(
        bridge: HomeCalls,
        target: TunnelTarget.Home,
        plan: TunnelPlan,
        resolved: HomeResolveResult,
        fd: OnceFd,
        started: Long,
        systemStart: Boolean,
        alwaysBefore: Boolean,
        routing: Routing,
    ) {
        val turned = turnOnHome(bridge, target, resolved.session, fd, true)
        val result =
            turned.getOrElse { e ->
                fd.close()
                Log.i(
                    "ValsaLiaTunnel",
                    "connect ${target.word}: the bridge did not answer the turn-on (${e.javaClass.simpleName})",
                )
                failConnect(HomeOutcome.Local.text, target, HomeOutcome.Local.rawValue)
                return
            }
        if (!result.ok) {
            fd.close()
            val outcome = turnOnOutcome(result)
            Journal.say(
                "ValsaLiaTunnel",
                "connect ${target.word}: no tunnel (stage=${result.stage?.rawValue}" +
                    " outcome=${outcome.rawValue} pending=${result.pending})",
            )
            // Only failures that onTheRoad accepts mark the target unreachable.
            if (onTheRoad(result.failure)) {
                host.unreachable(target)
            }
            failConnect(outcome.text, target, outcome.rawValue)
            return
        }
        if (engine.adoptHome(
                result.handle,
                SessionPolicy.home(plan, resolved.endpoint, clock().toDouble() / 1000.0),
                SessionRoutes(plan.routes, plan.dns, plan.address),
            ) != null
        ) {
            Log.w("ValsaLiaTunnel", "connect ${target.word}: the device came up beside another engine — taken down")
            try {
                // adoptHome refused the handle, so the raised device is discarded rather than left
                // running without an owner.
                bridge.discard(result.handle)
            } catch (e: Exception) {
                Log.w("ValsaLiaTunnel", "recover: discard threw ${e.javaClass.name}")
            }
            fd.close()
            failConnect("The tunnel engine did not start.", target)
            return
        }
        val gen = nextHomeGen()
        val facts = HomeSessionFacts(handshakeAt = result.handshakeAt, exit = resolved.exit)
        val live =
            Live(
                target = target,
                place = plan.place,
                name = plan.name,
                since = clock(),
                fd = fd,
                xray = null,
                alwaysOn = alwaysBefore || alwaysOnNow(systemStart),
                home = HomeLive(target.nodeID, plan, result.handle, facts, gen, routing),
                lockdown = lockdownNow(),
                press = pressing.get(),
            )
        // live is set before the session starts and before publishing, so both see the new
        // session.
        this.live = live
        startHomeSession(live)
        Journal.say(
            "ValsaLiaTunnel",
            "connected ${target.word} handle=${result.handle}" +
                " total_ms=${SystemClock.elapsedRealtime() - started} engine=home",
        )
        publish(connectedState(live))
        // A failed relay-list refresh is only logged. The connection stays up.
        try {
            bridge.refreshRelayListBehind()
        } catch (e: Exception) {
            Log.w("ValsaLiaTunnel", "recover: relay list threw ${e.javaClass.name}")
        }
    }

    /**
     * Turns the home session on over [fd] on the home worker. A result that lands after the caller
     * was cancelled is taken down, and the fd is given back then.
     */
    private suspend fun turnOnHome(
        bridge: HomeCalls,
        target: TunnelTarget,
        session: String,
        fd: OnceFd,
        ownsFd: Boolean,
    ): Result<HomeConnectResult> {
        // The fd is lent for the call. Every path gives it back exactly once: the normal path
        // below, or the abandon callback with ownsFd.
        fd.lend()
        val turned =
            try {
                offThread(
                    abandoned = { late: Result<HomeConnectResult> ->
                        if (late.exceptionOrNull() is NeverRan) {
                            releaseQuietly(bridge, session)
                        }
                        val raised = late.getOrNull()?.takeIf { it.ok && it.handle >= 0 }
                        if (raised != null) {
                            Log.i(
                                "ValsaLiaTunnel",
                                "${target.word}: raised after the stop — taken down again (handle=${raised.handle})",
                            )
                            try {
                                bridge.discard(raised.handle)
                            } catch (e: Exception) {
                                Log.w(
                                    "ValsaLiaTunnel",
                                    "${target.word}: the late device would not go down (${e.javaClass.simpleName})",
                                )
                            }
                        }
                        fd.giveBack(ownsFd)
                    },
                    run = { bridge.turnOn(session, fd) },
                )
            } catch (e: CancellationException) {
                Log.i(
                    "ValsaLiaTunnel",
                    "${target.word}: superseded while punching; the punch is cancelled," +
                        " and a device it raised is taken down when the bridge answers",
                )
                // This runs before rethrowing, so the bridge can drop the punch. A device it still
                // raises is caught by the abandon callback.
                cancelQuietly(bridge, session)
                throw e
            }
        fd.giveBack(false)
        return turned
    }

    private fun cancelQuietly(bridge: HomeCalls, session: String) {
        try {
            Log.i(
                "ValsaLiaTunnel",
                "home: the punch cancelled (${if (bridge.cancel(session)) "it was running" else "kept for when it begins"})",
            )
        } catch (e: Exception) {
            Log.w("ValsaLiaTunnel", "home: the punch could not be cancelled (${e.javaClass.simpleName})")
        } catch (e: LinkageError) {
            Log.w("ValsaLiaTunnel", "home: the punch could not be cancelled (${e.javaClass.simpleName})")
        }
    }

    /**
     * Runs [run] on the home worker and waits for it. If the wait is cancelled, whatever the work
     * produces, now or later, goes to [abandoned] instead.
     */
    private suspend fun <T> offThread(
        abandoned: (Result<T>) -> Unit,
        run: () -> T,
    ): Result<T> {
        // The slot is the hand-off between the worker and the waiter. Whichever side changes it
        // from PENDING first decides who gets the result. A result is never both returned and
        // handed to abandoned.
        val slot = AtomicReference<Any?>(PENDING)
        val done = CompletableDeferred<Unit>()
        val job =
            Runnable {
                // The waiter left before the work began, so run is skipped. The abandon callback
                // gets NeverRan to show that nothing was started.
                if (slot.get() === ABANDONED) {
                    abandoned(Result.failure(NeverRan()))
                    return@Runnable
                }
                val outcome = runCatching(run)
                // If the CAS fails, the waiter set ABANDONED while run was executing. The result
                // then goes only to abandoned.
                if (!slot.compareAndSet(PENDING, outcome)) {
                    abandoned(outcome)
                }
                // This is not reached on the NeverRan path. That is harmless, because by then the
                // waiter has already stopped waiting.
                done.complete(Unit)
            }
        try {
            homeWorker.execute(job)
        } catch (e: RejectedExecutionException) {
            // If the worker refuses the job, run never executes and abandoned is not called. The
            // caller sees the rejection as an ordinary failure.
            return Result.failure(e)
        }
        try {
            done.await()
        } catch (e: CancellationException) {
            // Marking ABANDONED stops a late-starting job from running. It also stops a finishing
            // job from storing its result. A result already stored here has to be handed off now,
            // because nothing else will pick it up.
            val settled = slot.getAndSet(ABANDONED)
            if (settled !== PENDING) {
                @Suppress("UNCHECKED_CAST")
                val late = settled as Result<T>
                try {
                    homeWorker.execute { abandoned(late) }
                } catch (rejected: RejectedExecutionException) {
                    // When the worker refuses the hand-off, the callback runs on this thread so
                    // the late result is still dealt with.
                    abandoned(late)
                }
            }
            throw e
        }
        @Suppress("UNCHECKED_CAST")
        return slot.get() as Result<T>
    }

    companion object {
        // Markers for offThread's hand-off slot: no result yet, and the waiter gone.
        private val PENDING = Any()
        private val ABANDONED = Any()
    }
}
