package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.android.journal.Journal
import com.valsalia.core.logic.RoadChange
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

private const val TAG = "NorthwindTunnel"

class TunnelController(
    private val home: HomeCalls? = null,
    private val ownHomeWork: Lazy<ExecutorService>,
    private val ownHomeClock: Lazy<ScheduledExecutorService>,
    private val fleet: FleetHands? = null,
    private val alwaysOn: () -> Boolean?,
    private val underRoad: (() -> List<TunnelRoadReading.Under>?)? = null
) {
    private val scope: CoroutineScope
    private val ownDispatcher: ExecutorCoroutineDispatcher?
    private val roads = RoadBoard()
    private val roadWatch = RoadChange.Watch()
    private val roadLock = Any()
    private val lastMade = AtomicReference<TunnelSweepSeam.Made?>(null)
    private val lock = Any()

    internal val running = Mutex()

    @Volatile private var controlThread: Thread? = null

    @Volatile private var presenceSaid: Boolean? = null

    private var published: TunnelState
    private var last: Job? = null
    private var restartJob: Job? = null
    private val lates = mutableListOf<Job>()
    private val aiJobs = mutableSetOf<Job>()

    private var snapshotTimer: AutoCloseable? = null
    private var restartTimer: AutoCloseable? = null
    private val homeLock = Any()
    private var homeGen = 0L
    @Volatile private var homeWorkerThread: Thread? = null
    @Volatile private var homeClockThread: Thread? = null

    @Volatile internal var live: Live? = null
    private var networkGone = false
    @Volatile internal var fleetRun: FleetRun? = null
    @Volatile internal var ai: AiSession? = null

    @Volatile private var rowLeft: OnceFd? = null

    // Test only: when set, close() reads the time left for each of its
    // waits from this clock instead of System.nanoTime().
    @Volatile internal var closeClockForTest: (() -> Long)? = null

    // Test only: invoked with the component's name right before each
    // close step's wait begins ("scope" / "sweep" / "home bridge").
    @Volatile internal var closeWaitsForTest: ((String) -> Unit)? = null

    fun revoke(reason: String): Job =
        submit(Command.Disconnect(why = reason, intentional = true, resetTargets = true))

    fun refuse(text: String, serverID: Long?, press: Long = NO_PRESS): Job =
        submit(Command.Refuse(text, serverID?.let { TunnelTarget.Fleet(it) }), press)

    fun refuseTarget(text: String, target: TunnelTarget?, press: Long = NO_PRESS): Job =
        submit(Command.Refuse(text, target), press)

    fun recheckAlwaysOn(): Job = scope.launch {
        running.withLock {
            val up = live ?: return@withLock
            val on = alwaysOn() ?: return@withLock
            val lockdown = lockdownNow()
            // The state is published only when always-on or lockdown actually changed.
            if (on != up.alwaysOn || lockdown != up.lockdown) {
                Journal.say(TAG, "${up.target.word}: the system's always-on VPN is " +
                    "${if (on) "on" else "off"} now (lockdown=$lockdown)")
                up.alwaysOn = on
                up.lockdown = lockdown
                publish(liveState(up, (published as? TunnelState.Connected)?.notice),
                    pressAgain(up))
            }
        }
    }

    fun networkPresence(up: Boolean): Job {
        // presenceSaid is set first so the road reading below uses the new value; the state change
        // itself runs later on the scope.
        presenceSaid = up
        if (walks) noteTheRoad()
        return scope.launch { presenceHeard(up) }
    }

    fun roadMayHaveMoved() {
        if (walks) noteTheRoad()
    }

    private fun noteTheRoad() {
        synchronized(roadLock) {
            // Until networkPresence() has been called once, road changes are not noted.
            val up = presenceSaid ?: return
            // If underRoad is absent or returns null, one nominal reading with validated internet
            // stands in.
            val notes = roadWatch.note(RoadReadings.of(underRoad?.invoke() ?: listOf(NOMINAL_ROAD), up))
            RoadChange.line(notes)?.let { Journal.say(TAG, it) }
            roads.roadEvent(notes)
        }
    }

    private suspend fun presenceHeard(up: Boolean) {
        running.withLock {
            val gone = !up
            // A repeat of the current state does nothing. Because networkGone starts false, a
            // first report of up=true is also ignored.
            if (gone == networkGone) return
            networkGone = gone
            val tunnel = live
            val run = fleetRun
            val runs = run != null && run.ownsTheWord
            val mesh = tunnel?.fleet
            // networkGone is already updated here, even when a fleet run or mesh that owns the
            // word leaves this controller silent.
            if (runs || (tunnel != null && mesh != null && mesh.ownsTheWord)) return
            // A home session, or no session at all, only gets a journal line; nothing is
            // published.
            if (tunnel == null || tunnel.home != null) {
                Journal.say(
                    TAG,
                    "network: ${if (up) "back" else "none under the phone"} — " +
                        if (tunnel == null) "no session is up"
                        else "a home session does not wait for it",
                )
                return
            }
            val line = if (up) "${tunnel.target.word}: the network is back"
                       else waitingLine(tunnel)
            Journal.say(TAG, line)
            publish(
                liveState(tunnel, (published as? TunnelState.Connected)?.notice),
                pressAgain(tunnel)
            )
        }
    }

    private fun waitingLine(up: Live): String =
        "${up.target.word}: waiting for network · the phone has no network"

    private fun sayIfWaiting(up: Live) {
        if (up.home == null && networkGone) Journal.say(TAG, waitingLine(up))
    }

    internal fun scopeEndedForTest(): Boolean = scope.coroutineContext.job.isCompleted

    internal fun scopeUnstartedForTest(): Int =
        scope.coroutineContext.job.children.count { !it.isActive && !it.isCompleted && !it.isCancelled }

    internal fun homeWorkTerminatedForTest(): Boolean =
        !ownHomeWork.isInitialized() || ownHomeWork.value.isTerminated

    fun awaitQuiet(timeoutMs: Long): Boolean {
        // The jobs are copied under the lock and joined outside it. Returns false if any is still
        // running after timeoutMs.
        val pending: List<Job> = synchronized(lock) {
            listOfNotNull(last, restartJob) + aiJobs + lates
        }
        if (pending.isEmpty()) return true
        return runBlocking { withTimeoutOrNull(timeoutMs) { pending.joinAll() } } != null
    }

    /**
     * If close() runs on the controller's thread, it never blocks on awaitQuiet or on the scope's
     * join; coroutines that have not ended are only listed in the closing line.
     */
    fun close(reason: String?, timeoutMs: Long = 2_000L) {
        val onControl = Thread.currentThread() === controlThread
        if (hasTunnel) disconnect(reason)
        if (!onControl) awaitQuiet(timeoutMs)
        // The budget starts after disconnect and awaitQuiet have returned, so those waits do not
        // use it up.
        val closingAt = System.nanoTime()
        // Every wait below shares one fixed budget of 2000 ms.
        val deadline = closingAt + TimeUnit.MILLISECONDS.toNanos(2_000L)
        val left = mutableListOf<String>()
        // The job is taken before cancel() so its completion can still be awaited afterwards.
        val scopeDone = scope.coroutineContext.job
        scope.cancel()
        val scopeStopped = if (onControl) {
            if (!scopeDone.isCompleted) {
                left.add("the scope's coroutines (close() ran on the controller's thread)")
            }
            true
        } else {
            closeWaitsForTest?.invoke("scope")
            try {
                // Each wait gets only what is left of the shared budget. For example, if the scope
                // took 1500 ms, the sweep gets 500 ms; past the deadline the value is 0.
                val restNs = (deadline - (closeClockForTest?.invoke() ?: System.nanoTime()))
                    .coerceAtLeast(0L)
                // With nothing left, this only checks whether the scope has already completed,
                // without waiting.
                if (restNs == 0L) scopeDone.isCompleted
                else runBlocking { withTimeoutOrNull(restNs.nanoseconds) { scopeDone.join() } } != null
            } catch (interrupted: InterruptedException) {
                // The interrupt flag is set again so the caller still sees it, and the wait counts
                // as unfinished.
                Thread.currentThread().interrupt(); false
            } catch (cause: Exception) {
                Log.w(TAG, "close: the wait for the scope failed " +
                    "(${cause.javaClass.simpleName})")
                false
            }
        }
        if (!scopeStopped) left.add("the scope's coroutines")
        ownDispatcher?.close()
        fleetRun?.sweeping?.stop(reason ?: "the controller closed")
        ai?.sweeping?.stop(reason ?: "the controller closed")
        ai?.let {
            it.operatorWait?.cancel()
            it.ask?.close()
            // The field is cleared before the close, so a later close() finds null and does not
            // close the same fd again.
            it.held?.also { fd -> it.held = null; fd.close() }
        }
        fleetRun?.let { run -> run.held?.also { fd -> run.held = null; fd.close() } }
        rowLeft?.also { fd -> rowLeft = null; fd.close() }
        // getAndSet(null) lets only one caller take and close the sweep.
        lastMade.getAndSet(null)?.run {
            try {
                this.close()
            } catch (cause: CancellationException) {
                // Cancellation passes through; any other failure is logged, and the rest of
                // close() still runs.
                throw cause
            } catch (cause: Exception) {
                Log.e(TAG, "carry: the sweep's close failed unexpectedly " +
                    "(${cause.javaClass.name})")
            }
            closeWaitsForTest?.invoke("sweep")
            val swept = try {
                val restNs = (deadline - (closeClockForTest?.invoke() ?: System.nanoTime()))
                    .coerceAtLeast(0L)
                // A timeout (null) and a false result both count as not settled.
                runBlocking { withTimeoutOrNull(restNs.nanoseconds) { this@run.settled.await() } } == true
            } catch (interrupted: InterruptedException) {
                Thread.currentThread().interrupt(); false
            } catch (cause: Exception) {
                Log.w(TAG, "close: the wait for the sweep failed " +
                    "(${cause.javaClass.simpleName})")
                false
            }
            if (!swept) left.add("the sweep's hands")
        }
        synchronized(homeLock) {
            homeGen++
            restartTimer?.close()
            restartTimer = null
            snapshotTimer?.close()
            snapshotTimer = null
        }
        // The isInitialized() check keeps close() from creating an executor only to shut it down.
        if (ownHomeClock.isInitialized()) {
            val clock = ownHomeClock.value
            // shutdownNow() drops the clock's queued tasks, while the worker below gets
            // shutdown(), which lets its queued tasks run to the end.
            clock.shutdownNow()
            waitForOwn(clock, homeClockThread, deadline, "home clock", "the home clock", left)
        }
        if (ownHomeWork.isInitialized()) {
            val work = ownHomeWork.value
            work.shutdown()
            waitForOwn(work, homeWorkerThread, deadline, "home worker", "the home worker", left)
        }
        home?.let { homeBridge ->
            closeWaitsForTest?.invoke("home bridge")
            val behind = try {
                val restNs = (deadline - (closeClockForTest?.invoke() ?: System.nanoTime()))
                    .coerceAtLeast(0L)
                homeBridge.awaitBehind(restNs)
            } catch (interrupted: InterruptedException) {
                Thread.currentThread().interrupt(); false
            } catch (cause: Exception) {
                Log.w(TAG, "close: the wait for the home bridge failed " +
                    "(${cause.javaClass.simpleName})")
                false
            }
            if (!behind) left += "the home bridge's work behind the session"
        }
        // This time is counted from closingAt, so it leaves out the disconnect and awaitQuiet.
        val ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - closingAt)
        if (left.isEmpty()) Journal.say(TAG, "controller closed: its work ended in $ms ms")
        else Journal.say(TAG, "controller closed: its work did not end within 2000 ms " +
            "(waited $ms ms) — left to end on its own: ${left.joinToString(", ")}",
            5)
    }

    companion object {
        private const val NO_PRESS = 0L

        private val NOMINAL_ROAD = TunnelRoadReading.Under(
            kind = TunnelRoadReading.Kind.UNKNOWN,
            hasInternet = true,
            validated = true,
            congested = false
        )
    }
}
