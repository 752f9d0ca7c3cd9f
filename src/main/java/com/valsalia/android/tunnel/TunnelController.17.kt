package com.valsalia.android.tunnel

import android.os.SystemClock
import android.util.Log
import com.valsalia.android.journal.Journal
import com.valsalia.core.logic.HomeRestartClock
import com.valsalia.core.models.HomeOutcome
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TunnelController(
    internal val engine: TunnelEngine,
    private val sdkInt: Int,
    private val clock: () -> Long,
    private val lanBypass: () -> Boolean,
    private val home: HomeCalls?,
    private val instant: () -> Instant,
    private val scope: CoroutineScope
) {
    /**
     * Guards restartOwed and restartJob.
     */
    private val lock = Any()
    /**
     * Guards restartClock, homeGen, restartDue, restartsOnTheirWay and snapshotTimer.
     */
    private val homeLock = Any()

    private var touched = false

    @Volatile
    internal var live: Live? = null

    /** The last state published for the link. */
    private var published: TunnelState? = null

    /** Held while a coroutine changes the home link's state. */
    internal val running = Mutex()

    private var snapshotTimer: AutoCloseable? = null

    /** The current home link's generation; a timer compares against it, so one an
     *  earlier link left behind does nothing. */
    private var homeGen = 0L

    /** The timed retry that brings the home link back. */
    private var restartJob: Job? = null

    /** A home generation whose restart a command still owes; taken and cleared by
     *  [resumeHomeIfStalled]. */
    private var restartOwed: Long? = null

    /** Backs off the home restarts. Every access is under [homeLock]. */
    private var restartClock = HomeRestartClock()

    private var restartDue: Instant? = null

    private val restartsOnTheirWay: MutableSet<Long> = mutableSetOf()

    /** Brings the home link of generation [gen] up again: resolves afresh, lays the
     *  interface again when the plan changes it, turns the link on and adopts it. */
    private suspend fun raiseAgain(gen: Long, why: String) {
        val up = live ?: return
        val hs = up.home ?: return
        val home = home ?: return
        // A restart scheduled for an earlier generation returns here, so it never touches a link
        // that has since replaced it.
        if (hs.gen != gen) return

        up.press = null

        val readyFrom = SystemClock.elapsedRealtime()
        synchronized(homeLock) { restartClock.restarting(instant()) }
        Journal.say("ValsaLiaTunnel", "home=${hs.nodeID}: $why — reading the note again and" +
            " punching from the address this road gives")
        touched = true

        // The old device is stopped before a new one is raised.
        if (hs.device != null) {
            if (engine.stop() != null) {
                Log.w("ValsaLiaTunnel", "home restart: the engine reported an error on stop")
            }
            hs.device = null
        }
        // Only the first failure sets this, so repeated failed raises keep the time the link first
        // went down; a successful raise clears it.
        if (hs.downSince == null) hs.downSince = clock()

        val prep = prepareHomeConnect(hs.nodeID)
        if (prep is HomePrep.Refused) {
            raiseFailed(up, prep.outcome ?: HomeOutcome.Local, prep.word)
            return
        }
        prep as HomePrep.Ready

        val gone = home
        val params = prep.params
        val readOutcome = try {
            offThread({ releaseQuietly(gone, it.getOrNull()) }) {
                gone.resolve(params)
            }
        } catch (c: CancellationException) {
            Journal.say("ValsaLiaTunnel", "home=${hs.nodeID}: the restart was superseded while reading the note")
            throw c
        }
        val resolved = readOutcome.getOrElse {
            raiseFailed(up, HomeOutcome.Local, "resolve_threw:${it.javaClass.simpleName}")
            return
        }
        if (!resolved.ok) {
            raiseFailed(up, resolveOutcome(resolved), "resolve stage=${resolved.stage?.rawValue}")
            return
        }

        val allowLan = lanBypass()
        val asked = readRouting("home=${hs.nodeID} restart")
        // Once a list has been refused for this link, later restarts keep asking with the refused
        // routing.
        val routing = if (hs.routing.listRefused) asked.refused() else asked
        val planned = TunnelPlan.prepareHome(
            hs.nodeID,
            prep.name,
            resolved,
            sdkInt,
            allowLan,
            routing.asked,
            routing.russian,
            routing.listRefused
        )
        if (planned is TunnelPlan.HomeRefused) {
            releaseQuietly(gone, resolved)
            raiseFailed(up, HomeOutcome.Local, "plan:${planned.detail}")
            return
        }
        planned as TunnelPlan.HomeReady
        var plan = planned.plan

        // A new interface is laid only when the plan changes it.
        var routingKept = routing
        var newFd = false
        if (!plan.sameInterface(hs.plan)) {
            val fd = try {
                val (laid, laidFd) = establishLaid(plan, { it }, "home=${hs.nodeID} restart",
                    wholeHome(TunnelTarget.Home(hs.nodeID), plan, resolved, routing))
                // A plan laid other than asked carries the refused routing.
                if (laid !== plan && laidFd != null) {
                    plan = laid
                    routingKept = routingKept.refused()
                }
                laidFd
            } catch (e: Exception) {
                null
            }
            if (fd == null) {
                releaseQuietly(gone, resolved)
                raiseFailed(up, HomeOutcome.Local, "establish")
                return
            }
            // The old descriptor is closed only after the new one is in hand, so a failed
            // establish above leaves the current interface in place.
            up.fd.close()
            up.fd = fd
            newFd = true
        }
        hs.plan = plan
        hs.routing = routingKept

        val connectResult = turnOnHome(gone, up.target, resolved.session, up.fd, false)
            .getOrElse {
                raiseFailed(up, HomeOutcome.Local, "turn_on_threw:${it.javaClass.simpleName}")
                return
            }
        if (!connectResult.ok) {
            raiseFailed(up, turnOnOutcome(connectResult),
                "turn_on stage=${connectResult.stage?.rawValue}")
            return
        }

        // A non-null result is an error; the handle just turned on is discarded so it is not left
        // open.
        if (engine.adoptHome(connectResult.handle,
                SessionPolicy.home(plan, resolved.endpoint, clock() / 1_000.0),
                SessionRoutes(plan.routes, plan.dns, plan.address)) != null) {
            // A throwing discard is only logged, so the failure is still recorded by raiseFailed.
            try {
                gone.discard(connectResult.handle)
            } catch (e: Exception) {
                Log.w("ValsaLiaTunnel", "recover: discard threw ${e.javaClass.name}")
            }
            raiseFailed(up, HomeOutcome.Local, "adopt")
            return
        }

        hs.device = connectResult.handle
        val wasFailing = hs.failing
        hs.failing = false
        hs.lastOutcome = null
        hs.downSince = null
        hs.facts = HomeSessionFacts(
            handshakeAt = connectResult.handshakeAt,
            exit = resolved.exit
        )
        // The clock hears of success only once the link is adopted; every earlier exit went
        // through raiseFailed.
        synchronized(homeLock) {
            restartClock.restarting(instant())
            restartClock.succeeded()
        }
        Journal.say("ValsaLiaTunnel", "home=${hs.nodeID}: raised again handle=${connectResult.handle}" +
            " new_interface=$newFd total_ms=${SystemClock.elapsedRealtime() - readyFrom}")

        publish(connectedState(up))
        if (wasFailing) Journal.say("ValsaLiaTunnel", "home=${hs.nodeID}: back after a failed raise")
        // Refreshing the relay list happens after the state is published, and its failure is only
        // logged, so it cannot undo a raised link.
        try {
            gone.refreshRelayListBehind()
        } catch (e: Exception) {
            Log.w("ValsaLiaTunnel", "recover: relay list threw ${e.javaClass.name}")
        }
    }

    /** Marks the home link as failing, logs [word], schedules the next restart after
     *  the clock's back-off and republishes the link's state. */
    private fun raiseFailed(up: Live, outcome: HomeOutcome, word: String) {
        val hs = up.home ?: return
        hs.failing = true
        hs.lastOutcome = outcome.rawValue
        val delay = synchronized(homeLock) { restartClock.failed() }
        Journal.say("ValsaLiaTunnel", "home=${hs.nodeID}: could not come back ($word," +
            " outcome=${outcome.rawValue}) — trying again in ${delay.inWholeSeconds} s")
        // The retry carries this link's generation, so it does nothing if a newer link has taken
        // over.
        scheduleRestart(delay, hs.gen, "the last raise failed")
        publish(liveState(up))
    }

    /** Schedules a home restart when the device is down or a restart is owed for its
     *  generation, and no restart is already due, on its way or pending. */
    private fun resumeHomeIfStalled() {
        // The owed generation is taken and cleared in one step under lock, even on the early
        // returns below, so an owed restart is acted on at most once.
        val owed = synchronized(lock) { restartOwed.also { restartOwed = null } }
        val up = live ?: return
        val hs = up.home ?: return
        val down = hs.device == null
        // With the device up, only a restart owed for this very generation counts; one owed for an
        // older generation is dropped.
        if (!down && owed != hs.gen) return

        val waiting = synchronized(homeLock) {
            // Due or on-their-way restarts count only while homeGen matches this link, so
            // leftovers from an older link do not block a new restart.
            homeGen == hs.gen && (restartDue != null || restartsOnTheirWay.isNotEmpty())
        }
        if (!waiting) {
            val due = synchronized(lock) { restartJob?.pending() == true }
            if (!due) {
                val delay = synchronized(homeLock) { restartClock.delayForARoadChange(instant()) }
                scheduleRestart(delay, hs.gen, if (down) {
                    "a command cut the raise short"
                } else {
                    "a command cancelled the raise before it began"
                })
            }
        }
    }

    /** Reads the home device's snapshot every 3 s while [gen] is current, and
     *  republishes the state when the carrier changes. */
    private fun snapshotTick(gen: Long) {
        val home = home
        val up = live
        val hs = up?.home?.takeIf { it.gen == gen }
        val device = hs?.device
        if (home != null && hs != null && device != null) {
            // A throwing or failed snapshot is treated as no carrier news; the timer below is
            // still rescheduled.
            val carried = try {
                home.snapshot(device)?.takeIf { it.ok }?.carriedBy
            } catch (e: Exception) {
                null
            }

            if (carried != null && carried != hs.facts.carriedBy) {
                // The update runs under running and checks the link, generation and carrier again,
                // since any of them may have changed before the lock is held.
                scope.launch {
                    running.withLock {
                        val current = live
                        if (current != null) {
                            val currentHome = current.home
                            if (currentHome != null && currentHome.gen == gen &&
                                currentHome.facts.carriedBy != carried) {
                                currentHome.facts = currentHome.facts.copy(carriedBy = carried)
                                Log.i("ValsaLiaTunnel", "home=${currentHome.nodeID}: carried by '$carried'")
                                // Nothing is published once the device is gone; the notice of the
                                // last connected state is kept.
                                if (currentHome.device != null) {
                                    publish(connectedState(current, (published as? TunnelState.Connected)?.notice),
                                        pressAgain(current))
                                }
                            }
                        }
                    }
                }
            }
        }
        synchronized(homeLock) {
            // Only the current generation keeps its timer going.
            if (homeGen == gen) {
                snapshotTimer = later(3_000L) { snapshotTick(gen) }
            }
        }
    }

}
