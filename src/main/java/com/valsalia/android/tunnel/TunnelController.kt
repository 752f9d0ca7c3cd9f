package com.valsalia.android.tunnel

import android.util.Log
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.TransportChoice
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class TunnelController(
    onStatus: (Any?) -> Unit,
    onEvent: (Any?, Any?, Any?) -> Unit,
    engine: TunnelEngine,
    host: TunnelHost,
    mtu: Int,
    now: () -> Long = System::currentTimeMillis,
    dispatcher: CoroutineDispatcher? = null,
    autoConnect: () -> Boolean = { false },
    alwaysOn: () -> Boolean = { false },
    transportChoice: () -> TransportChoice = { TransportChoice.Auto },
    uptime: () -> Long = System::nanoTime,
    homeCalls: HomeCalls? = null,
    homeNow: () -> Long = System::currentTimeMillis,
    homeEnabled: () -> Boolean = { false },
    private val homeWork: Executor? = null,
    private val homeClock: ((Long, () -> Unit) -> AutoCloseable)? = null,
    fleetNow: () -> Long = System::currentTimeMillis,
    fleetEnabled: () -> Boolean = { false },
    russianRouting: () -> RussianRouting = { RussianRouting.Everything },
    routingNow: () -> Long = System::currentTimeMillis,
    private val fleet: FleetHands? = null,
    fleetServers: () -> Map<*, *> = { emptyMap<Any?, Any?>() },
    private val sweep: SessionSweepHands? = null,
    sessions: () -> List<*> = { emptyList<Any?>() },
    sessionNotes: () -> Map<*, *> = { emptyMap<Any?, Any?>() },
    sweepNow: () -> Long = System::currentTimeMillis,
    onAiSessionNotes: (FleetAiSessionNotes) -> Unit = {},
    aiNow: () -> Long = System::currentTimeMillis,
    stillCurrent: (Long) -> Boolean = { true },
    onGeneration: (Long) -> Unit = {},
    onDecoy: ((Any?, Any?) -> Unit)? = null,
    onQuiet: (() -> Unit)? = null,
) {
    // Test hooks are volatile so an assignment from a test thread is seen by worker threads; null
    // means no hook.
    @Volatile
    internal var afterCancelForTest: (() -> Unit)? = null

    @Volatile
    internal var afterGenerationForTest: (() -> Unit)? = null

    @Volatile
    internal var afterRestartRecordedForTest: (() -> Unit)? = null

    @Volatile
    private var ai: AiSession? = null

    @Volatile
    internal var beforeAiStartForTest: (() -> Unit)? = null

    @Volatile
    internal var beforeRestartRecordedForTest: (() -> Unit)? = null

    @Volatile
    internal var beforeRestartStartForTest: (() -> Unit)? = null

    @Volatile
    private var commandGen: Long = 0L

    @Volatile
    private var controlThread: Thread? = null

    @Volatile
    internal var fleetJob: Job? = null

    @Volatile
    private var fleetRun: FleetRun? = null

    @Volatile
    private var homeClockThread: Thread? = null

    @Volatile
    private var homeWorkerThread: Thread? = null

    @Volatile
    internal var insideTheHoldForTest: (() -> Unit)? = null

    // The fields below, up to restartJobBegun, are not volatile and are read here only under the
    // lock.
    private var last: Job? = null
    private var lastConnectTarget: TunnelTarget? = null

    @Volatile
    private var live: Live? = null

    private var restartJob: Job? = null
    private var restartJobBegun: AtomicBoolean? = null

    @Volatile
    private var rowLeft: OnceFd? = null

    private val lock = Any()

    // Fallback worker for home work when no executor was injected.
    private val ownHomeWork: Lazy<ExecutorService> = lazy {
        Executors.newSingleThreadExecutor { r: Runnable ->
            Thread(r, "zr-tunnel-home").apply {
                isDaemon = true
                // The thread is recorded as it is made; the executor is lazy, so no thread exists
                // until home work first needs one.
                homeWorkerThread = this
            }
        }
    }

    // Fallback timer thread for [later] when no clock was injected.
    private val ownHomeClock: Lazy<ScheduledExecutorService> = lazy {
        Executors.newSingleThreadScheduledExecutor { r: Runnable ->
            Thread(r, "zr-tunnel-home-clock").apply {
                isDaemon = true
                homeClockThread = this
            }
        }
    }

    private val lineage = ThreadLocal<Long>()
    private val pressing = ThreadLocal<Press>()
    private val lates: MutableList<Job> = ArrayList()
    private val aiJobs: MutableSet<Job> = LinkedHashSet()

    private class Press(@Volatile var token: Long)

    private val walks: Boolean get() = fleet != null
    // Sweeping needs both fleet hands and sweep hands.
    private val sweeps: Boolean get() = walks && sweep != null

    // An injected executor always wins over the controller's own thread.
    private val homeWorker: Executor get() = homeWork ?: ownHomeWork.value

    // Thread factory of the controller's own dispatcher; remembers the thread it made.
    private fun newControlThread(runnable: Runnable): Thread =
        Thread(runnable, "zr-tunnel-control").also { controlThread = it }

    // Runs [block] after [delayMs] on the injected clock, else on the controller's own clock thread.
    private fun later(delayMs: Long, block: () -> Unit): AutoCloseable = homeClock?.invoke(delayMs, block) ?: run {
        val future = ownHomeClock.value.schedule(Runnable {
            // Caught and logged, since a scheduled task's exception would otherwise end up
            // silently in its future; errors other than Exception are not caught.
            try {
                block()
            } catch (t: Exception) {
                Log.w("ValsaLiaTunnel", "home: a timer's work failed (${t.javaClass.name})")
            }
        }, delayMs, TimeUnit.MILLISECONDS)
        // Closing cancels without interrupting, so a block already running is allowed to finish.
        AutoCloseable { future.cancel(false) }
    }

    val commandGeneration: Long
        get() = synchronized(lock) { commandGen }

    // Carries the caller's lineage and press into a coroutine; an AI session's own press wins.
    private fun inherited(session: AiSession? = null): CoroutineContext =
        lineage.asContextElement(lineage.get()) + pressing.asContextElement(session?.press ?: pressing.get())

    @Throws(InterruptedException::class)
    internal fun awaitLastCommandForTest(timeoutMs: Long): Boolean {
        // Returns true when no command has been submitted yet.
        val job = synchronized(lock) { last } ?: return true
        // join yields Unit, so a non-null result means the last command finished within the
        // timeout; this blocks the calling thread.
        return runBlocking { withTimeoutOrNull(timeoutMs) { job.join() } } != null
    }

    internal fun aiWorkPendingForTest(): Boolean = synchronized(lock) { aiJobs.any { it.pending() } }

    // A cancelled job that has not yet completed already counts as not pending.
    private fun Job.pending(): Boolean = !isCompleted && !isCancelled

    internal fun restartWaitsNoMoreForTest(): Boolean = synchronized(lock) {
        val j = restartJob ?: return@synchronized true
        if (!j.pending()) return@synchronized true
        // True once the restart job is gone, has ended, or has been marked as begun.
        restartJobBegun?.get() == true
    }

    // A redial or routing change of a Fleet connect walks the AI session's country again.
    private fun redialsWalk(command: Command.Connect): Command.ConnectAI? {
        val s = ai ?: return null
        // Only a Fleet target that is a redial or a routing change qualifies, and the country is
        // redialled with no ASN.
        if (command.target !is TunnelTarget.Fleet || (!command.redial && !command.routingChanged)) return null
        return Command.ConnectAI(s.country, null)
    }

    // Reads the volatile fields without the lock, so it reports true if any one of them is set at
    // that moment.
    val hasTunnel: Boolean get() = live != null || fleetRun != null || ai != null || rowLeft != null

    val isQuiet: Boolean get() = synchronized(lock) {
        val l = last
        // Not quiet while the last command, a restart, an AI job or a late job is still pending.
        if (l != null && l.isActive) return@synchronized false
        if (restartJob?.pending() == true) return@synchronized false
        !aiJobs.any { it.pending() } && !lates.any { it.pending() }
    }

    fun dialling(serverID: Long): Boolean = synchronized(lock) { duplicate(serverID) }
    fun dialling(target: TunnelTarget): Boolean = synchronized(lock) { duplicate(target) }
    private fun duplicate(serverID: Long): Boolean = duplicate(TunnelTarget.Fleet(serverID))
    // The caller must hold the lock; only a still-active last command with an equal target counts
    // as a duplicate.
    private fun duplicate(target: TunnelTarget): Boolean = last?.isActive == true && lastConnectTarget == target

    fun connect(
        serverID: Long,
        redial: Boolean = false,
        systemStart: Boolean = false,
        routingChanged: Boolean = false,
        automatic: Boolean = false,
        asn: Long? = null,
        pressed: Boolean = false,
        holdGeneration: Long = 0L,
        press: Long = 0L,
    ): Job = submit(
        Command.Connect(
            TunnelTarget.Fleet(serverID), redial, systemStart, routingChanged, automatic, asn, pressed, holdGeneration
        ),
        press,
    )

    fun connectHome(
        nodeID: String,
        systemStart: Boolean = false,
        redial: Boolean = false,
        routingChanged: Boolean = false,
        press: Long = 0L,
    ): Job = submit(Command.Connect(TunnelTarget.Home(nodeID), redial, systemStart, routingChanged), press)

    fun connect(
        target: TunnelTarget,
        systemStart: Boolean = false,
        pressed: Boolean = false,
        holdGeneration: Long = 0L,
        press: Long = 0L,
    ): Job = submit(
        Command.Connect(target, systemStart = systemStart, pressed = pressed, holdGeneration = holdGeneration),
        press,
    )

    fun connectAI(
        country: String?,
        asn: Long? = null,
        systemStart: Boolean = false,
        automatic: Boolean = false,
        fromTile: Boolean = false,
        pressed: Boolean = false,
        holdGeneration: Long = 0L,
        press: Long = 0L,
    ): Job = submit(
        Command.ConnectAI(
            country?.uppercase(Locale.ROOT), asn, systemStart, automatic, fromTile, pressed, holdGeneration
        ),
        press,
    )

    fun disconnect(reason: String? = null, holds: Boolean = false): Job =
        submit(Command.Disconnect(reason = reason, holds = holds))

    // The generation is checked and the disconnect submitted under one hold of the lock, so a
    // generation change made under the lock cannot fall between the two; a stale generation
    // submits nothing and returns false.
    fun disconnectIf(generation: Long, reason: String? = null): Boolean {
        synchronized(lock) {
            if (commandGen != generation) return false
            submit(Command.Disconnect(reason = reason))
            return true
        }
    }

    // The hold runs inside the lock, so the generation it was checked against cannot change under
    // the lock until the hold returns; keep the hold short, as every other locked call waits for
    // it.
    fun holdIfStill(generation: Long, hold: () -> Unit): Boolean {
        synchronized(lock) {
            if (commandGen != generation) return false
            insideTheHoldForTest?.invoke()
            hold()
            return true
        }
    }
}
