package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.android.journal.Journal
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TunnelController(
    internal val engine: TunnelEngine,
    internal val host: TunnelHost,
    private val clock: () -> Long,
    private val fleet: FleetHands,
    private val scope: CoroutineScope,
) {
    @Volatile internal var ai: AiSession? = null
    @Volatile private var beforeAiStartForTest: (() -> Unit)? = null
    @Volatile private var commandGen: Long = 0L
    @Volatile internal var fleetRun: FleetRun? = null
    @Volatile internal var live: Live? = null
    private var pendingRevoke: Job? = null
    private var routingChange = false
    private var touched = false
    private val opened = mutableListOf<TunnelFd>()
    private val lock = Any()
    internal val running = Mutex()
    private val aiJobs = mutableSetOf<Job>()

    // --- AI could-not-fix walk -------------------------------------------------------

    /**
     * A node failed while the AI is walking: schedule the walk's next move as AI work.
     */
    private fun aiNodeFailed(run: FleetRun, session: AiSession, face: String) {
        aiLater(session) { aiMove(run, session, face) }
    }

    private suspend fun aiMove(run: FleetRun, session: AiSession, face: String) {
        // Identity check: a stale move for a run that is no longer current does nothing.
        if (fleetRun !== run) return // this run has already ended
        // The run is ended before the fatal check, so a fatal run is ended too.
        endRun(run, "the node failed", keepTheSweep = true)
        run.fatal?.let { failAi(session, it, run.place); return }
        // Take the dead engine down first; its interface stays held by the session.
        releaseTheLeftEngine(session, "the node failed")
        carryOut(session, session.walk.rowsFailed(face))
    }

    /**
     * Takes down the engine of the node the AI session [s] left, if the live tunnel belongs to
     * that session. The engine is stopped and the live mark cleared; a previously held interface
     * other than the live one is closed, and the live interface is then held by the session.
     */
    private fun releaseTheLeftEngine(s: AiSession, why: String) {
        val l = live ?: return
        // Only a live tunnel owned by this very session is taken down.
        if (l.fleet?.ai !== s) return
        if (engine.stop() != null) Log.w("ValsaLiaTunnel", "fleet: the engine reported an error on stop")
        live = null
        // Close a superseded held interface; the live one is kept.
        val held = s.held
        // Skipping the same fd keeps the interface about to be held from being closed.
        if (held != null && held !== l.fd) held.close()
        s.held = l.fd
        s.leftSince = l.since
        if (l.alwaysOn) s.alwaysBefore = true
        aiTape("engine: the node the session left is taken down")
        Journal.say("ValsaLiaTunnel", "fleet server=${l.serverID}: the AI walk moves on — " +
            "its engine down, its interface held with no engine until the next node's row has " +
            "its own — $why engine=${l.engine}")
    }

    /**
     * Schedules AI work. The work runs under [running], and only while the command generation
     * it was registered in is still current and [session] is still the active, unended AI
     * session. A job registered while a revoke is pending is cancelled instead; [dropped] runs
     * whenever the work did not run.
     */
    private fun aiLater(
        session: AiSession,
        dropped: () -> Unit = {},
        work: suspend () -> Unit,
    ) {
        val worked = AtomicBoolean(false)
        var born = 0L
        // LAZY start keeps the body from reading born before it is assigned under the lock, and a
        // job cancelled before start never runs its body.
        val job: Job = scope.launch(inherited(session), CoroutineStart.LAZY) {
            running.withLock {
                // Checked under running: if commandGen has moved past born, or the session is no
                // longer the active unended one, the work is skipped and dropped() runs.
                if (commandGen == born && ai === session && !session.ended) {
                    worked.set(true)
                    aiWork(session, work)
                }
            }
        }
        // Registered before the possible cancel below, so dropped() and host.settled() still fire
        // for a job that never started.
        job.invokeOnCompletion {
            synchronized(lock) { aiJobs.remove(job) }
            if (!worked.get()) dropped()
            host.settled()
        }
        synchronized(lock) {
            if (pendingRevoke?.isActive == true) {
                job.cancel() // a revoke is pending: this job must not run
                return
            }
            // born and the aiJobs entry are set under one lock hold, so the generation check and
            // the pending-revoke check see the same state.
            born = commandGen // taken under the lock, together with the registration
            aiJobs.add(job)
        }
        // Runs after registration and before start, so a test can change state in between.
        beforeAiStartForTest?.invoke() // test hook, run just before the job starts
        job.start()
    }

    /**
     * Runs the AI walk's work with the per-run flags reset. Cancellation is rethrown; any other
     * failure ends the walk, closes the row left, takes down a live engine and publishes an error.
     */
    private suspend fun aiWork(s: AiSession, work: suspend () -> Unit) {
        touched = false
        opened.clear()
        routingChange = false
        try {
            work()
        } catch (e: CancellationException) {
            // Rethrown so cancellation is never treated as a failed walk.
            throw e
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "fleet AI: the walk's work failed unexpectedly (${e.javaClass.name})")
            // Each recovery step has its own try, so one throwing does not skip the rest.
            try {
                putDownAi(s, "the walk's work failed unexpectedly", "failed")
            } catch (e: Exception) {
                Log.w("ValsaLiaTunnel", "recover: end the AI walk threw ${e.javaClass.name}")
            }
            try {
                closeRowLeft()
            } catch (e: Exception) {
                Log.w("ValsaLiaTunnel", "recover: close threw ${e.javaClass.name}")
            }
            val live = this.live
            if (live != null) {
                try {
                    engine.stop()
                } catch (e: Exception) {
                    Log.w("ValsaLiaTunnel", "recover: stop threw ${e.javaClass.name}")
                }
                try {
                    live.fd.close()
                } catch (e: Exception) {
                    Log.w("ValsaLiaTunnel", "recover: close threw ${e.javaClass.name}")
                }
                // Cleared even when stop or close threw above.
                this.live = null
                try {
                    engine.unprotect()
                } catch (e: Exception) {
                    Log.w("ValsaLiaTunnel", "recover: unprotect threw ${e.javaClass.name}")
                }
            }
            publish(TunnelState.Error("Something went wrong while connecting. Try again.", null, clock(), null, "failed"))
        } finally {
            opened.clear()
        }
    }

}
