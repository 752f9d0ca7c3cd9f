package com.valsalia.android.tunnel

import android.os.SystemClock
import android.util.Log
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.central.CentralUnreachable
import com.valsalia.android.home.HomeNodeOwnership
import com.valsalia.android.journal.Journal
import com.valsalia.android.store.HomeNodeStore
import com.valsalia.core.client.CentralClient
import com.valsalia.core.client.CentralClientError
import com.valsalia.core.config.RussianList
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.config.SplitRoutes
import com.valsalia.core.logic.ConnectIntentGate
import com.valsalia.core.logic.ConnectRefusal
import com.valsalia.core.logic.FleetAttemptTable
import com.valsalia.core.logic.FleetPlan
import com.valsalia.core.logic.FleetSession
import com.valsalia.core.logic.FleetSessionReport
import com.valsalia.core.logic.FleetSweepSchedule
import com.valsalia.core.logic.FleetTable
import com.valsalia.core.logic.FleetWatch
import com.valsalia.core.logic.HomeRestartClock
import com.valsalia.core.logic.InterfaceTable
import com.valsalia.core.logic.ProvenServers
import com.valsalia.core.logic.RoadChange
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.models.ExtensionDoorNote
import com.valsalia.core.models.HomeConnectResult
import com.valsalia.core.models.HomeFailure
import com.valsalia.core.models.HomeOutcome
import com.valsalia.core.models.HomeResolveParams
import com.valsalia.core.models.HomeResolveResult
import com.valsalia.core.models.HomeStage
import com.valsalia.core.models.NodeCarrySweep
import com.valsalia.core.models.PublicPlace
import com.valsalia.core.models.Server
import com.valsalia.core.storage.HomeIdentity
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl

/**
 * Journal and log tag for the presence notes, the always-on recheck, the road-change lines and
 * close()'s waits and summary line.
 */
private const val TAG = "NorthwindTunnel"

/**
 * Serializes the user's connect decisions and lifecycle work.
 * Callers submit without waiting; the work runs inside [execute] on an
 * internal coroutine, one command at a time.
 *
 * Drives the device's tunnel: the fleet walks, the AI walk's sessions, and the
 * interface held with no engine between them.
 *
 * Ties one sweep to the live fleet run or AI session, and keeps the host's road watch held by
 * exactly one owner at a time.
 *
 * Tunnel requests form a closed, private set of Command subclasses: Connect, ConnectAI,
 * Disconnect, MoveGaveUp and Refuse. GaveUp sits beside them but is not a Command; it only travels
 * inside Disconnect and MoveGaveUp. Because Command is sealed, a when over it can be exhaustive
 * without an else. The volatile ai field makes its latest value visible across threads, but a read
 * followed by a write is not atomic.
 */
class TunnelController internal constructor(
    internal val engine: TunnelEngine,
    private val host: TunnelHost,
    private val clock: () -> Long,
    private val instant: () -> Instant = { Instant.now() },
    private val sdkInt: Int,
    private val dispatcher: CoroutineDispatcher? = null,
    private val homeWork: Executor? = null,
    private val homeClock: ((Long, () -> Unit) -> AutoCloseable)? = null,
    private val connectDeadlineClock: ((delayMs: Long, block: () -> Unit) -> AutoCloseable)? = null,
    private val alwaysOn: () -> Boolean? = { false },
    private val lockdown: () -> Boolean? = { false },
    private val transportChoice: () -> TransportChoice = { TransportChoice.Auto },
    private val lanBypass: () -> Boolean,
    private val russianRouting: () -> RussianRouting = { RussianRouting.Everything },
    private val splitRoutes: () -> SplitRoutes?,
    private val wgPrivateKey: () -> ByteArray?,
    private val servers: (Long) -> Server?,
    private val connectIntent: suspend (Long, String) -> CentralClient.IntentResult,
    private val signedIn: () -> Boolean,
    private val home: HomeCalls? = null,
    private val homeStore: () -> HomeNodeStore?,
    private val fleet: FleetHands? = null,
    private val sweep: SessionSweepHands? = null,
    private val underRoad: (() -> List<TunnelRoadReading.Under>?)? = null,
    private val carryMemory: () -> Map<Long, NodeCarrySweep> = { emptyMap() },
    private val serverList: () -> List<Server> = { emptyList() },
    private val lastWorking: () -> Long? = { null },
    private val pings: () -> Map<Long, Int> = { emptyMap() },
    private val aiTableOnly: () -> Set<Long>? = { emptySet() },
    private val aiNotes: (FleetAiSessionNotes) -> Unit = {},
    private val nodeSilent: (Long) -> Boolean = { false },
    private val workedOn: (Long) -> Unit = {},
) {
    // The controller's own control thread, when no dispatcher was injected; commands run on it one
    // at a time.
    private val ownDispatcher: ExecutorCoroutineDispatcher? =
        if (dispatcher == null) Executors.newSingleThreadExecutor(::newControlThread).asCoroutineDispatcher() else null

    // A SupervisorJob keeps one failed child (a command, a timer job, a sampler) from cancelling
    // the scope or its siblings. The dispatcher is the injected one, else ownDispatcher; the `!!`
    // holds because ownDispatcher is built exactly when dispatcher is null. CoroutineName tags
    // every coroutine as tunnel, and a TunnelControllerExceptionHandler element is added under the
    // CoroutineExceptionHandler key for what escapes a launched child.
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + (dispatcher ?: ownDispatcher!!) + CoroutineName("tunnel") +
            TunnelControllerExceptionHandler(CoroutineExceptionHandler.Key),
    )

    // Hook that submit runs under lock right after it has cancelled the pending restart, every AI
    // job and the previous command, and before the Disconnect-only stops.
    @Volatile
    internal var afterCancelForTest: (() -> Unit)? = null

    // Hook that submit runs under lock right after commandGen has moved on, before anything
    // earlier is cancelled.
    @Volatile
    internal var afterGenerationForTest: (() -> Unit)? = null

    // Hook the restart timer runs after the new restart job has been recorded in restartJob and
    // before that job is started.
    @Volatile
    internal var afterRestartRecordedForTest: (() -> Unit)? = null

    /** The live connect_AI session, if one is open. */
    @Volatile internal var ai: AiSession? = null

    // Hook that aiLater runs after the job has been registered in aiJobs together with its
    // generation, and just before job.start().
    @Volatile
    internal var beforeAiStartForTest: (() -> Unit)? = null

    // Hook the restart timer runs once its generation has moved from restartDue into
    // restartsOnTheirWay, before the restart job is launched.
    @Volatile
    internal var beforeRestartRecordedForTest: (() -> Unit)? = null

    // Hook run first inside the restart coroutine, before it waits to take running.
    @Volatile
    internal var beforeRestartStartForTest: (() -> Unit)? = null

    // Counts every command submit accepts, incremented under lock. disconnectIf, holdIfStill and
    // aiLater compare a remembered value with it, so work tied to an older command does nothing;
    // publish falls back to it as the lineage of a state said outside any command coroutine.
    @Volatile
    private var commandGen: Long = 0L

    // The thread newControlThread made for ownDispatcher. close() compares the calling thread with
    // it, because blocking that thread on the scope's coroutines would wait on the very thread
    // those coroutines need in order to finish.
    @Volatile
    private var controlThread: Thread? = null

    // The job of the run most recently handed to walk; walk sets it right after fleetRun.
    @Volatile
    internal var fleetJob: Job? = null

    /** The live fleet run (one at a time), if any. */
    @Volatile internal var fleetRun: FleetRun? = null

    // The single thread of ownHomeClock, recorded by its thread factory so waitForOwn can tell
    // that close() is running on it and must not wait for its own executor.
    @Volatile
    private var homeClockThread: Thread? = null

    // The single thread of ownHomeWork, recorded the same way for waitForOwn.
    @Volatile
    private var homeWorkerThread: Thread? = null

    // Hook holdIfStill runs under lock after the generation matched and before hold() is called.
    @Volatile
    internal var insideTheHoldForTest: (() -> Unit)? = null

    // The job of the latest accepted command, read and written under lock. The repeat checks in
    // submit, isQuiet and awaitQuiet read it, and each newly accepted command cancels it.
    internal var last: Job? = null
    // The target of the latest command when it was a Connect, else null; paired with a
    // still-active last it marks a repeat press for the same target.
    private var lastConnectTarget: TunnelTarget? = null

  /** The row up right now, if any. */
  @Volatile
  internal var live: Live? = null

    /** The timed retry that brings the home link back. */
    private var restartJob: Job? = null
    // Flag of the latest restart job, set once that job holds running. While it is still false,
    // submit treats the restart as not yet begun and records restartOwed before cancelling the
    // job, so resumeHomeIfStalled can schedule it again.
    private var restartJobBegun: AtomicBoolean? = null

  /** The interface held with no engine after its row or hole was left; see [closeRowLeft]. */
  @Volatile
  private var rowLeft: OnceFd? = null

    // Guards the command bookkeeping: commandGen, last and the fields recorded beside it, aiJobs,
    // lates, pendingRevoke, restartJob and its flags, the deadline, and the writes to published.
    private val lock: Any = Any()

    // Fallback worker for home work when no executor was injected.
    private val ownHomeWork: Lazy<ExecutorService> = lazy {
        // One daemon thread runs the home bridge calls in submission order; as a daemon it does
        // not keep the process alive. It is created only on first use, and only when no homeWork
        // executor was injected.
        Executors.newSingleThreadExecutor { r: Runnable ->
            Thread(r, "zr-tunnel-home").apply {
                isDaemon = true
                // Recorded so waitForOwn can see that close() is running on this thread.
                homeWorkerThread = this
            }
        }
    }

    // Fallback timer thread for [later] when no clock was injected.
    private val ownHomeClock: Lazy<ScheduledExecutorService> = lazy {
        // One daemon thread schedules the home timers (snapshot ticks and restarts) when no
        // homeClock was injected; created on first use by later.
        Executors.newSingleThreadScheduledExecutor { r: Runnable ->
            Thread(r, "zr-tunnel-home-clock").apply {
                isDaemon = true
                homeClockThread = this
            }
        }
    }

    // The generation a command's coroutine runs under, bound into it by submit as a context
    // element; inherited passes the caller's value on to child coroutines, and publish stamps
    // every state with it.
    private val lineage = ThreadLocal<Long>()
    // The Press a coroutine answers, bound by submit and carried on by inherited; null where no
    // command set one, which publish turns into NO_PRESS.
    private val pressing: ThreadLocal<Press?> = ThreadLocal.withInitial { null }
    // Extra jobs that isQuiet and awaitQuiet wait on besides the command, restart and AI jobs;
    // read under lock.
    private val lates: MutableList<Job> = ArrayList()

  /** Every job launched for an AI session. Under [lock]. */
  private val aiJobs = mutableSetOf<Job>()

    // A mutable press token. A repeat press that joins work already queued or running overwrites
    // token, so the states that work publishes from then on answer the newest press. NO_PRESS (0)
    // means no press.
    internal class Press(@Volatile var token: Long)

    // Fleet walking is on only with injected FleetHands; without them runConnect takes the
    // single-plan path and runConnectAI refuses outright.
    private val walks: Boolean get() = fleet != null
    // A sweep needs the fleet hands as well as the sweep hands.
    private val sweeps: Boolean get() = walks && sweep != null

    // The injected executor, else the controller's own worker thread, which is created on first
    // use.
    private val homeWorker: Executor get() = homeWork ?: ownHomeWork.value

    // Thread factory of the controller's own dispatcher; remembers the thread it made.
    private fun newControlThread(runnable: Runnable): Thread =
        Thread(runnable, "zr-tunnel-control").also { controlThread = it }

    // Runs [block] after [delayMs] on the injected clock, else on the controller's own clock thread.
    private fun later(delayMs: Long, block: () -> Unit): AutoCloseable = homeClock?.invoke(delayMs, block) ?: run {
        // The fallback schedules the block on ownHomeClock. A thrown Exception is logged by class
        // name here, since a scheduled task's exception would otherwise only be stored in its
        // future, which nothing reads.
        val future = ownHomeClock.value.schedule(Runnable {
            try {
                block()
            } catch (t: Exception) {
                Log.w("ValsaLiaTunnel", "home: a timer's work failed (${t.javaClass.name})")
            }
        }, delayMs, TimeUnit.MILLISECONDS)
        // Closing cancels a run not yet started; cancel(false) does not interrupt one already
        // running.
        AutoCloseable { future.cancel(false) }
    }

    // Read under lock. Callers keep the value and hand it back to disconnectIf or holdIfStill,
    // which act only if no command came in between.
    val commandGeneration: Long
        get() = synchronized(lock) { commandGen }

    // Carries the caller's lineage and press into a coroutine; an AI session's own press wins.
    private fun inherited(session: AiSession? = null): CoroutineContext =
        lineage.asContextElement(lineage.get()) + pressing.asContextElement(session?.press ?: pressing.get())

    // Blocks the calling thread up to timeoutMs for the latest command's job; true when it ended
    // in time or when there was none.
    @Throws(InterruptedException::class)
    internal fun awaitLastCommandForTest(timeoutMs: Long): Boolean {
        val job = synchronized(lock) { last } ?: return true
        return runBlocking { withTimeoutOrNull(timeoutMs) { job.join() } } != null
    }

    // True while any AI job is neither completed nor cancelled; read under lock.
    internal fun aiWorkPendingForTest(): Boolean = synchronized(lock) { aiJobs.any { it.pending() } }

    // A job whose cancellation was asked counts as no longer pending even while its finally blocks
    // still run, since isCancelled turns true as soon as cancel is called.
    private fun Job.pending(): Boolean = !isCompleted && !isCancelled

    // True when no restart waits to begin: there is no restart job, it is finished or cancelled,
    // or it already holds running.
    internal fun restartWaitsNoMoreForTest(): Boolean = synchronized(lock) {
        val j = restartJob ?: return@synchronized true
        if (!j.pending()) return@synchronized true
        restartJobBegun?.get() == true
    }

    // A redial or routing change of a Fleet connect walks the AI session's country again.
    private fun redialsWalk(command: Command.Connect): Command.ConnectAI? {
        // Applies only with an AI session open and a Fleet connect flagged redial or
        // routingChanged; the answer is a ConnectAI over the session's country with no ASN. Any
        // other connect returns null and leaves the session to be put down by runConnect.
        val s = ai ?: return null
        if (command.target !is TunnelTarget.Fleet || (!command.redial && !command.routingChanged)) return null
        return Command.ConnectAI(s.country, null)
    }

    // True while any of the four holders is set: a live session, a fleet run, an AI session or an
    // interface left with no engine. close() submits a disconnect only in that case.
    val hasTunnel: Boolean get() = live != null || fleetRun != null || ai != null || rowLeft != null

    // Quiet means no active command, no pending restart job, and no pending AI or extra job; the
    // whole check runs under lock so the fields are read together.
    val isQuiet: Boolean get() = synchronized(lock) {
        val l = last
        if (l != null && l.isActive) return@synchronized false
        if (restartJob?.pending() == true) return@synchronized false
        !aiJobs.any { it.pending() } && !lates.any { it.pending() }
    }

    // True when the latest command is a still-active Connect to this server; read under lock.
    fun dialling(serverID: Long): Boolean = synchronized(lock) { duplicate(serverID) }
    fun dialling(target: TunnelTarget): Boolean = synchronized(lock) { duplicate(target) }
    private fun duplicate(serverID: Long): Boolean = duplicate(TunnelTarget.Fleet(serverID))
    // Both halves are needed: lastConnectTarget keeps its value after its job ends, so only a
    // still-active last makes a repeat.
    private fun duplicate(target: TunnelTarget): Boolean = last?.isActive == true && lastConnectTarget == target

    // Queues a fleet connect. press is the token the states of this work answer; pressed together
    // with holdGeneration makes submit report the hold gesture to the host through pressTaken,
    // even when the connect is then dropped as a repeat.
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

    // Queues a connect to a home node; it takes no hold-gesture, ASN or automatic flags.
    fun connectHome(
        nodeID: String,
        systemStart: Boolean = false,
        redial: Boolean = false,
        routingChanged: Boolean = false,
        press: Long = 0L,
    ): Job = submit(Command.Connect(TunnelTarget.Home(nodeID), redial, systemStart, routingChanged), press)

    // Queues a connect to any target with only the start and hold-gesture flags; redial,
    // routingChanged and automatic stay false.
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

    // The country is upper-cased with Locale.ROOT, so a device locale's own casing rules cannot
    // change it; a walk asked for de and one for DE are the same walk. A null country asks for a
    // walk over every country.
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

    // With holds set, submit calls host.holdTaken before the teardown is queued, telling the host
    // why the blocker stays up.
    fun disconnect(reason: String? = null, holds: Boolean = false): Job =
        submit(Command.Disconnect(reason = reason, holds = holds))

    // Submits only if no command came in since generation was read. The check and the submit share
    // one hold of lock (submit takes the same lock again, which a JVM monitor allows on the same
    // thread), so no other command can slip in between.
    fun disconnectIf(generation: Long, reason: String? = null): Boolean {
        synchronized(lock) {
            if (commandGen != generation) return false
            submit(Command.Disconnect(reason = reason))
            return true
        }
    }

    // Runs hold under lock only while generation is still current. Since submit waits on the same
    // lock, no new command can be accepted while hold runs, so hold should return quickly.
    fun holdIfStill(generation: Long, hold: () -> Unit): Boolean {
        synchronized(lock) {
            if (commandGen != generation) return false
            insideTheHoldForTest?.invoke()
            hold()
            return true
        }
    }
    // The road board that noteTheRoad feeds with change notes; each FleetDriver is built with it.
    private val roads = RoadBoard()
    // Turns successive road readings into change notes; touched only under roadLock.
    private val roadWatch = RoadChange.Watch()
    // Serializes noteTheRoad, which the host may call from any thread.
    private val roadLock = Any()

    // The newest sweep seam startSweep made. A newer one closes the one it replaces, and close()
    // takes the last one out and closes it once.
    private val lastMade = AtomicReference<TunnelSweepSeam.Made?>(null)

    /** Held while a coroutine changes the home link's state. */
    internal val running = Mutex()

    // The presence the host last reported, written on the caller's thread before the state change
    // is queued; null until the first report, and noteTheRoad reads nothing before then.
    @Volatile private var presenceSaid: Boolean? = null
	// The last state handed to the host, written under lock in publish. It is compared against to
	// skip repeats and retold to presses that join work already standing.
	private var published: TunnelState? = null

    // The 3 s snapshot timer of the current home link; guarded by homeLock.
    private var snapshotTimer: AutoCloseable? = null
    // The pending home restart timer; guarded by homeLock.
    private var restartTimer: AutoCloseable? = null
    // Guards homeGen, the two home timers, restartClock, restartDue and restartsOnTheirWay.
    private val homeLock = Any()

    /** The current home link's generation; a timer compares against it, so one an
     *  earlier link left behind does nothing. */
    private var homeGen = 0L
    // Whether the network was last heard gone. presenceHeard acts only when this value changes,
    // and every Connected state reports it as waitingForNetwork.
    private var networkGone = false

    // Test only: when set, close() reads the time left for each of its
    // waits from this clock instead of System.nanoTime().
    @Volatile internal var closeClockForTest: (() -> Long)? = null

    // Test only: invoked with the component's name right before each
    // close step's wait begins ("scope" / "sweep" / "home bridge").
    @Volatile internal var closeWaitsForTest: ((String) -> Unit)? = null

    // A revoke is a Disconnect with revoke set. Until its job has ended, submit drops every other
    // command and hands back the revoke's job instead.
    fun revoke(reason: String): Job =
        submit(Command.Disconnect(reason = reason, revoke = true))

    // Goes through the queue so the refusal lands after the work ahead of it. With a session up,
    // that session stands with the text as its notice; otherwise the text is published as an error
    // for the server, if one was given.
    fun refuse(text: String, serverID: Long?, press: Long = NO_PRESS): Job =
        submit(Command.Refuse(text, serverID?.let { TunnelTarget.Fleet(it) }), press)

    // Same as refuse, for any kind of target.
    fun refuseTarget(text: String, target: TunnelTarget?, press: Long = NO_PRESS): Job =
        submit(Command.Refuse(text, target), press)

    // Runs on the scope under running, not through submit, so it neither cancels the current
    // command nor moves the generation on. A null from alwaysOn means unknown and leaves the
    // session as it is.
    fun recheckAlwaysOn(): Job = scope.launch {
        running.withLock {
            val up = live ?: return@withLock
            val on = alwaysOn() ?: return@withLock
            val lockdown = lockdownNow()
            // Republishes only when either flag actually changed, answering the press that raised
            // the session.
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

    // presenceSaid is set at once on the caller's thread so noteTheRoad reads the new value right
    // away; the published state changes later under running.
    fun networkPresence(up: Boolean): Job {
        presenceSaid = up
        if (walks) noteTheRoad()
        return scope.launch { presenceHeard(up) }
    }

    // Takes a fresh road reading without a presence change; does nothing until a presence has been
    // heard.
    fun roadMayHaveMoved() {
        if (walks) noteTheRoad()
    }

    private fun noteTheRoad() {
        synchronized(roadLock) {
            val up = presenceSaid ?: return
            // With no underRoad supplier, or a null reading from it, NOMINAL_ROAD is read instead;
            // the presence flag is passed alongside.
            val notes = roadWatch.note(RoadReadings.of(underRoad?.invoke() ?: listOf(NOMINAL_ROAD), up))
            RoadChange.line(notes)?.let { Journal.say(TAG, it) }
            roads.roadEvent(notes)
        }
    }

    // Only a change counts: a second gone in a row returns at once. A fleet run that still owns
    // its word, or a live session whose run does, publishes its own waiting state through its
    // driver, so nothing is published here for it.
    private suspend fun presenceHeard(up: Boolean) {
        running.withLock {
            val gone = !up
            if (gone == networkGone) return
            networkGone = gone
            val tunnel = live
            val run = fleetRun
            val runs = run != null && run.ownsTheWord
            val mesh = tunnel?.fleet
            if (runs || (tunnel != null && mesh != null && mesh.ownsTheWord)) return
            // With no session up, or with a home session, the change is only journaled and no
            // state is published.
            if (tunnel == null || tunnel.home != null) {
                Journal.say(
                    TAG,
                    "network: ${if (up) "back" else "none under the phone"} — " +
                        if (tunnel == null) "no session is up"
                        else "a home session does not wait for it",
                )
                return
            }
            // For an awg or xray session the same Connected state is published again;
            // connectedState fills waitingForNetwork from networkGone, so the new flag shows.
            val line = if (up) "${tunnel.target.word}: the network is back"
                       else waitingLine(tunnel)
            Journal.say(TAG, line)
            publish(
                liveState(tunnel, (published as? TunnelState.Connected)?.notice),
                pressAgain(tunnel)
            )
        }
    }

    // The journal line for a non-home session while the phone has no network.
    private fun waitingLine(up: Live): String =
        "${up.target.word}: waiting for network · the phone has no network"

    // Called right after a session comes up, so the journal shows when it starts out already
    // waiting for the network.
    private fun sayIfWaiting(up: Live) {
        if (up.home == null && networkGone) Journal.say(TAG, waitingLine(up))
    }

    // Whether the scope's job has completed.
    internal fun scopeEndedForTest(): Boolean = scope.coroutineContext.job.isCompleted

    // Counts scope children that are lazy and not yet started.
    internal fun scopeUnstartedForTest(): Int =
        scope.coroutineContext.job.children.count { !it.isActive && !it.isCompleted && !it.isCancelled }

    // True when the own home worker was never made, or has terminated.
    internal fun homeWorkTerminatedForTest(): Boolean =
        !ownHomeWork.isInitialized() || ownHomeWork.value.isTerminated

    // Takes the pending jobs under lock, then waits outside it through the two-argument
    // awaitQuiet, so submit is not blocked meanwhile; jobs added after the snapshot are not waited
    // for. Blocks the calling thread.
    fun awaitQuiet(timeoutMs: Long): Boolean {
        val pending: List<Job> = synchronized(lock) {
            listOfNotNull(last, restartJob) + aiJobs + lates
        }
        if (pending.isEmpty()) return true
        return runBlocking { awaitQuiet(timeoutMs, pending) }
    }

    // Order matters: a disconnect is queued first when any tunnel is held, the queue is waited
    // for, and only then is the scope cancelled and each worker shut. timeoutMs bounds only the
    // queue wait; every wait after it draws on one fixed 2000 ms budget measured from closingAt.
    fun close(reason: String?, timeoutMs: Long = 2_000L) {
        // Waiting from the control thread for work that needs that thread could not end, so those
        // waits are skipped there.
        val onControl = Thread.currentThread() === controlThread
        if (hasTunnel) disconnect(reason)
        if (!onControl) awaitQuiet(timeoutMs)
        // Example: if the scope takes 1500 ms to end, the sweep, the two home workers and the home
        // bridge share the 500 ms left; any wait that starts after 2000 ms gets 0 and only reads
        // the current state.
        val closingAt = System.nanoTime()
        // Every wait below shares one fixed budget of 2000 ms.
        val deadline = closingAt + TimeUnit.MILLISECONDS.toNanos(2_000L)
        val left = mutableListOf<String>()
        // The job is taken before cancel so its completion can still be awaited afterwards.
        val scopeDone = scope.coroutineContext.job
        scope.cancel()
        // On the control thread only the scope's state is read; a scope still running is noted in
        // left.
        val scopeStopped = if (onControl) {
            if (!scopeDone.isCompleted) {
                left.add("the scope's coroutines (close() ran on the controller's thread)")
            }
            true
        } else {
            closeWaitsForTest?.invoke("scope")
            try {
                // restNs is clamped at 0. At 0 only whether the scope already ended is read;
                // otherwise the scope job goes to closeTimeout with restNs, and a null result
                // counts as not stopped.
                val restNs = (deadline - (closeClockForTest?.invoke() ?: System.nanoTime()))
                    .coerceAtLeast(0L)
                if (restNs == 0L) scopeDone.isCompleted
                else runBlocking { closeTimeout(restNs, scopeDone) } != null
            } catch (interrupted: InterruptedException) {
                // The interrupt flag is set again so the caller still sees the interrupt.
                Thread.currentThread().interrupt(); false
            } catch (cause: Exception) {
                Log.w(TAG, "close: the wait for the scope failed " +
                    "(${cause.javaClass.simpleName})")
                false
            }
        }
        if (!scopeStopped) left.add("the scope's coroutines")
        // The own control thread is shut once the scope wait is over; an injected dispatcher is
        // left for its owner to close.
        ownDispatcher?.close()
        // The sweeps are stopped here directly, since no command can run on the cancelled scope to
        // stop them.
        fleetRun?.sweeping?.stop(reason ?: "the controller closed")
        ai?.sweeping?.stop(reason ?: "the controller closed")
        // Whatever the AI session still holds is let go: its operator wait, its provider ask and
        // its held interface.
        ai?.let {
            it.operatorWait?.cancel()
            it.ask?.close()
            // Each held interface is cleared before it is closed, so a second close path finds
            // nothing to close.
            it.held?.also { fd -> it.held = null; fd.close() }
        }
        fleetRun?.let { run -> run.held?.also { fd -> run.held = null; fd.close() } }
        rowLeft?.also { fd -> rowLeft = null; fd.close() }
        // getAndSet(null) makes sure the seam is taken and closed once, even if close() runs
        // twice.
        lastMade.getAndSet(null)?.run {
            try {
                this.close()
            } catch (cause: CancellationException) {
                // Cancellation passes through unchanged.
                throw cause
            } catch (cause: Exception) {
                Log.e(TAG, "carry: the sweep's close failed unexpectedly " +
                    "(${cause.javaClass.name})")
            }
            closeWaitsForTest?.invoke("sweep")
            val swept = try {
                val restNs = (deadline - (closeClockForTest?.invoke() ?: System.nanoTime()))
                    .coerceAtLeast(0L)
                // settledWithin gets what is left of the budget; anything but true counts as the
                // sweep's hands still running.
                runBlocking { settledWithin(restNs, this@run) } == true
            } catch (interrupted: InterruptedException) {
                Thread.currentThread().interrupt(); false
            } catch (cause: Exception) {
                Log.w(TAG, "close: the wait for the sweep failed " +
                    "(${cause.javaClass.simpleName})")
                false
            }
            if (!swept) left.add("the sweep's hands")
        }
        // Bumping homeGen outdates any home timer already firing, and both home timers are
        // cancelled.
        synchronized(homeLock) {
            homeGen++
            restartTimer?.close()
            restartTimer = null
            snapshotTimer?.close()
            snapshotTimer = null
        }
        // Only executors actually created are shut. The clock uses shutdownNow, dropping timers
        // not yet run; the worker uses shutdown, so bridge work already queued may still finish
        // within the budget.
        if (ownHomeClock.isInitialized()) {
            val clock = ownHomeClock.value
            clock.shutdownNow()
            waitForOwn(clock, homeClockThread, deadline, "home clock", "the home clock", left)
        }
        if (ownHomeWork.isInitialized()) {
            val work = ownHomeWork.value
            work.shutdown()
            waitForOwn(work, homeWorkerThread, deadline, "home worker", "the home worker", left)
        }
        // The bridge's work behind the session gets what is left of the budget through
        // awaitBehind.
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
        // Time spent since the budget began, reported in the summary line.
        val ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - closingAt)
        // An empty left list means every wait ended in time; otherwise the summary names what was
        // left running and is journaled as a warning.
        if (left.isEmpty()) Journal.say(TAG, "controller closed: its work ended in $ms ms")
        else Journal.say(TAG, "controller closed: its work did not end within 2000 ms " +
            "(waited $ms ms) — left to end on its own: ${left.joinToString(", ")}",
            Log.WARN)
    }
	// The one connect deadline armed at a time, replaced by each armTheDeadline; guarded by lock.
	private var deadline: Deadline? = null
	// Numbers each deadline, so the timer of a replaced deadline finds another id and does
	// nothing.
	private var deadlineID: Long = 0L
	// The AI walk of the latest command: a ConnectAI, or the ConnectAI a Fleet redial turns into.
	// A later ConnectAI over the same country is dropped while last is still active.
	private var lastAi: Command.ConnectAI? = null
	// Flag of the latest command's job, set once it holds running; a repeated stop is dropped only
	// while it is still false.
	private var lastBegun: AtomicBoolean? = null
	// Press of the latest command; a repeat press that is dropped moves its token here.
	private var lastPress: Press? = null
	// The latest Disconnect, or null; compared by data-class equality (reason, revoke, holds,
	// gaveUp) to recognise a repeated stop.
	private var lastStop: Command.Disconnect? = null
    // The job of a revoke not yet finished; while it is active submit accepts no other command.
    private var pendingRevoke: Job? = null
	// The home generation of the latest restart job; copied into restartOwed when a command
	// cancels that job before it began.
	private var restartJobGen: Long = 0L

    /** A home generation whose restart a command still owes; taken and cleared by
     *  [resumeHomeIfStalled]. */
    private var restartOwed: Long? = null


    // True only while a Connect flagged routingChanged runs in execute (reset in its finally), and
    // cleared at the start of each AI work. It keeps a session through a refused intent, stops a
    // give-up from keeping the old session, and makes a failed switch drop the old session.
    private var routingChange: Boolean = false

	/**
	 * Waits for [executor] to finish before [deadline] (nanoseconds), noting [name] in [left] when
	 * it does not. An executor cannot wait for itself, so on its own thread only its state is read.
	 */
	private fun waitForOwn(
		executor: ExecutorService,
		thread: Thread?,
		deadline: Long,
		what: String,
		name: String,
		left: MutableList<String>
	) {
		// awaitTermination on the executor's own thread would wait on itself, so there only its
		// state is read and an executor not yet terminated is noted in left.
		if (Thread.currentThread() === thread) {
			if (!executor.isTerminated) {
				left.add("$name (close() ran on it)")
			}
			return
		}
		closeWaitsForTest?.invoke(what)
		var done = false
		try {
			// Waits with what is left of the deadline; with 0 left, awaitTermination returns at
			// once with the current state.
			done = executor.awaitTermination(
				(deadline - (closeClockForTest?.invoke() ?: System.nanoTime())).coerceAtLeast(0L),
				TimeUnit.NANOSECONDS
			)
		} catch (e: InterruptedException) {
			Thread.currentThread().interrupt()
		} catch (e: Exception) {
			Log.w("VpnTunnel", "close: the wait for the $what failed (${e.javaClass.simpleName})")
		}
		// Not terminated in time, interrupted, or failed: the name goes into left.
		if (!done) {
			left.add(name)
		}
	}

	/** Runs [block] with the nanoseconds left before [deadline]; false when it fails or is interrupted. */
	private fun waitWithin(deadline: Long, what: String, block: (Long) -> Boolean): Boolean {
		// Hands the block the nanoseconds left, clamped at 0; an interrupt sets the flag again and
		// answers false, and any other Exception is logged by class and answers false.
		closeWaitsForTest?.invoke(what)
		try {
			return block((deadline - (closeClockForTest?.invoke() ?: System.nanoTime())).coerceAtLeast(0L))
		} catch (e: InterruptedException) {
			Thread.currentThread().interrupt()
		} catch (e: Exception) {
			Log.w("VpnTunnel", "close: the wait for the $what failed (${e.javaClass.simpleName})")
		}
		return false
	}

	// Every public command goes through here under lock. In order: a pending revoke blocks
	// everything; a hold-gesture press is reported; a repeat connect, stop or AI walk joins the
	// work already queued; otherwise the generation moves on, earlier work is cancelled, and a
	// lazy job is launched that runs execute under running. The returned job is the one the
	// caller's command rides on.
	private fun submit(command: Command, token: Long = 0L): Job {
		synchronized(lock) {
			// While a revoke is still active, everything below is skipped and the revoke's job is
			// returned.
			val pendingRevoke = this.pendingRevoke?.takeIf { it.isActive }
			if (pendingRevoke == null) {
				// Reported before any repeat check, so the host hears of the press even when this
				// command is then dropped.
				val held = when (command) {
					is Command.Connect -> command.holdGeneration.takeIf { command.pressed }
					is Command.ConnectAI -> command.holdGeneration.takeIf { command.pressed }
					else -> null
				}
				if (held != null) {
					host.pressTaken(held)
				}
				// A press that repeats work already queued joins it instead of queueing again.
				val last = this.last
				// Example: connect(42) while an earlier connect(42) is queued or running returns
				// the earlier job; a non-zero press token moves onto that job's press, and the
				// state already published answers the new press at once.
				if (command is Command.Connect && last != null && duplicate(command.target)) {
					Log.i("VpnTunnel", "connect ${command.target.word}: already being dialled; this one is dropped")
					if (token != 0L) lastPress?.token = token
					if (token != 0L) lastPress?.let { answerTheJoin(it) }
					return last
				}
				// Data-class equality: the same reason and flags. A repeat stop is dropped only
				// while the first has not begun; once it runs, a new one queues behind it.
				if (command is Command.Disconnect && last != null && last.isActive && command == lastStop) {
					val lastBegun = this.lastBegun
					if (lastBegun != null && !lastBegun.get()) {
						Log.i("VpnTunnel", "disconnect: the same stop waits to begin; this one is dropped")
						return last
					}
				}
				// sameWalk treats two walks over every country (both null) as the same walk.
				if (command is Command.ConnectAI && last != null && last.isActive) {
					val lastAi = this.lastAi
					if (lastAi != null && sameWalk(lastAi.country, command.country)) {
						Log.i("VpnTunnel", "connect AI: the same walk is on its way; this press is dropped")
						if (token != 0L) lastPress?.token = token
						if (token != 0L) lastPress?.let { answerTheJoin(it) }
						return last
					}
				}
				// With an AI job (an operator wait or a node move) pending for the same walk, the
				// press joins that job and the session's own press instead of restarting the walk.
				val aiJob = aiJobs.firstOrNull { it.pending() }
				if (command is Command.ConnectAI && aiJob != null) {
					val session = ai
					if (session != null && sameWalk(session.country, command.country)) {
						Log.i("VpnTunnel", "connect AI: the session of the same walk moves on to its next node; this press is dropped")
						if (token != 0L) ai?.press?.token = token
						if (token != 0L) ai?.press?.let { answerTheJoin(it) }
						return aiJob
					}
				}
				// A restart that has not begun yet is owed again once this command is done.
				val restartJob = this.restartJob
				// A restart cancelled below before it held running is owed again;
				// resumeHomeIfStalled takes restartOwed after the next Connect returns.
				if (restartJob != null && !restartJob.isCompleted && !restartJob.isCancelled) {
					val restartJobBegun = this.restartJobBegun
					if (restartJobBegun != null && !restartJobBegun.get()) {
						restartOwed = restartJobGen
					}
				}
				// Copied first: a cancelled job's completion handler removes it from aiJobs, and
				// that handler may run inside cancel on this very thread while lock is still held,
				// since the monitor is reentrant.
				val aiJobsNow = aiJobs.toList()
				val active = ai
				// An AI session in the middle of carrying out its walk, or with AI jobs pending,
				// is marked called off; runConnectAI reads the flag before it carries out the
				// walk's first act.
				if (active != null && (active.inFlight || aiJobsNow.any { it.pending() })) {
					active.calledOff = true
				}
				// From here the command is accepted: work registered under the previous generation
				// is outdated.
				commandGen += 1L
				afterGenerationForTest?.invoke()
				// A stop that holds tells the host why the blocker stays up: a revoke, or the
				// account's access being closed.
				if (command is Command.Disconnect && command.holds) {
					host.holdTaken(
						if (command.revoke) "the VPN was taken by another app or by the system"
						else "Central closed the account's access"
					)
				}
				// Each accepted command cancels the pending restart, every AI job and the previous
				// command; the new job then waits on running until a cancelled one has let go of
				// it.
				this.restartJob?.cancel()
				for (job in aiJobsNow) {
					job.cancel()
				}
				last?.cancel()
				afterCancelForTest?.invoke()
				// A stop also ends the fleet run's end, driver, job and sweep right here, without
				// waiting for the queue, so the walk stops dialling before the teardown itself
				// runs.
				if (command is Command.Disconnect) {
					fleetRun?.let { run ->
						run.end.putDown()
						run.driver.stop(if (command.revoke) "the VPN was revoked" else "a stop was asked")
						run.job.cancel()
						run.sweeping?.stop(if (command.revoke) "the VPN was revoked" else "a stop was asked")
					}
				}
				// The AI session's sweep, operator wait and provider ask stop at once as well; the
				// session itself is put down later by tearDown.
				if (command is Command.Disconnect) {
					ai?.let { ending ->
						ending.sweeping?.stop(if (command.revoke) "the VPN was revoked" else "a stop was asked")
						ending.operatorWait?.cancel()
						ending.ask?.close()
					}
				}
				// Set once the job holds running; submit reads it to tell a stop still waiting to
				// begin from one already running.
				val begun = AtomicBoolean(false)
				val press = Press(token)
				// Lazy, so the job is recorded in last before it can run. The lineage element
				// fixes the generation its states carry, and the press element fixes the token
				// they answer.
				val job = scope.launch(
					lineage.asContextElement(commandGen) + pressing.asContextElement(press),
					CoroutineStart.LAZY
				) {
					running.withLock {
						begun.set(true)
						execute(command)
					}
				}
				// host.settled runs when the job ends by any path: done, failed or cancelled.
				job.invokeOnCompletion { host.settled() }
				this.last = job
				this.lastPress = press
				lastConnectTarget = (command as? Command.Connect)?.target
				lastStop = command as? Command.Disconnect
				// A Fleet redial under an AI session records the ConnectAI it becomes, so a later
				// ConnectAI for that country is checked against it as a repeat.
				this.lastAi = command as? Command.ConnectAI ?: (command as? Command.Connect)?.let { redialsWalk(it) }
				this.lastBegun = begun
				// From now until this job ends, submit drops every other command.
				if (command is Command.Disconnect && command.revoke) {
					this.pendingRevoke = job
				}
				// Started only after every record above is set, so nothing reads stale bookkeeping
				// for this job.
				job.start()
				return job
			}
			// The dropped command's caller gets the revoke's job to wait on.
			Log.i("VpnTunnel", "${label(command)}: dropped \u2014 the VPN was revoked and its teardown has not run yet")
			return pendingRevoke
		}
	}

	/** Replaces any running deadline with a fresh 120 s one for the calling job and press. */
	private suspend fun armTheDeadline(name: String, target: TunnelTarget?) {
		// The job and press come from the calling coroutine, so the deadline knows whose work to
		// check and whose token to answer when it runs out.
		val work = coroutineContext[Job]
		val press = pressing.get()
		synchronized(lock) {
			// The previous timer is closed, so only one deadline runs; the new id also outdates a
			// timer already firing.
			deadline?.timer?.close()
			val id = ++deadlineID
			val face = "$name did not answer within 120 s"
			// keeps: a session stands and this is no routing change, so giving up returns to that
			// session instead of tearing it down.
			val keeps = live != null && !routingChange
			deadline = Deadline(id, work, press, face, target, deadlineClock(120000L) { deadlineRanOut(id) }, keeps)
		}
	}

	// An injected deadline clock wins; otherwise a scope coroutine on Dispatchers.Default sleeps
	// delayMs, so the timer dies with the scope.
	private fun deadlineClock(delayMs: Long, block: () -> Unit): AutoCloseable {
		connectDeadlineClock?.let { return it(delayMs, block) }
		val timer = scope.launch(Dispatchers.Default) {
			delay(delayMs)
			block()
		}
		return AutoCloseable { timer.cancel() }
	}

	// Acts only for the deadline still armed (same id) whose job is still active; a connect that
	// already ended leaves nothing to give up.
	private fun deadlineRanOut(id: Long) {
		synchronized(lock) {
			val deadline = this.deadline?.takeIf { it.id == id } ?: return
			this.deadline = null
			val work = deadline.work
			if (work != null && work.isActive) {
				Journal.say("VpnTunnel", "connect gave up after 120s \u2014 ${deadline.face}")
				// Example: "node 7 did not answer within 120 s" under a live session becomes
				// MoveGaveUp, and the session stands with that face; with nothing up it becomes a
				// Disconnect carrying the give-up.
				val up = Command.GaveUp(deadline.face, deadline.target)
				// A move under a live tunnel gives that tunnel back; otherwise the air is taken down.
				val command = if (deadline.keeps) Command.MoveGaveUp(up)
				else Command.Disconnect("the connect gave up", gaveUp = up)
				// Submitted under lock with the deadline's press token, so the give-up answers the
				// press that armed it; submit takes lock again on this thread.
				submit(command, deadline.press?.token ?: 0L)
			}
		}
	}

	// Says the live session's state again under its own press; runs on the scope, not under
	// running.
	internal fun sayTheSessionAgainForTest(): Job = scope.launch {
		val up = live ?: return@launch
		publish(liveState(up, (published as? TunnelState.Connected)?.notice), pressAgain(up))
	}

	/** Stops the deadline only when it was armed for [by]. */
	private fun putTheDeadlineDown(by: Press?) {
		synchronized(lock) {
			val deadline = this.deadline ?: return
			// A null press puts nothing down, so a state published outside any press leaves the
			// deadline running.
			if (by != null && deadline.press === by) {
				deadline.timer.close()
				this.deadline = null
			}
		}
	}

    // The fleet connect: answers and returns when the asked work already stands, ends any AI walk,
    // refuses a redial with nothing to redial, publishes Connecting and arms the deadline, then
    // hands over to runFleetConnect when fleet hands exist. Without them it plans one tunnel, asks
    // the connect intent, and brings the tunnel up or switches the live one to it.
    private suspend fun runConnect(
        serverID: Long,
        redial: Boolean,
        systemStart: Boolean = false,
        automatic: Boolean = false,
        asn: Long? = null,
    ) {
        val current = live
        // Example: connect(7), not a redial, while run 7 still walks and either nothing is up or
        // the session up is run 7's: the run's current word answers and nothing restarts.
        val walking = fleetRun?.takeIf { !it.ended && it.serverID == serverID }
        if (!redial && walking != null && (current == null || current.fleet === walking)) {
            Journal.say("ValsaLiaTunnel", "connect server=$serverID: already walking its ladder; nothing to do")
            val word = walking.driver.word.value
            answerWith(if (word != null) fleetState(walking, word, null) else null, walking.press)
            return
        }
        // A session already up on this server answers as it is, unless its run has ended.
        if (current != null && current.serverID == serverID && !redial) {
            val running = current.fleet
            if (running == null || !running.ended) {
                Journal.say("ValsaLiaTunnel", "connect server=$serverID: already connected; nothing to do")
                answerWith(liveState(current), live = current)
                return
            }
        }
        // Picking a node by hand ends any AI walk first.
        ai?.let { putDownAi(it, "a node picked by hand", "replaced") }

        val live = this.live
        val walkingHere = fleetRun?.takeIf { !it.ended && it.serverID == serverID } != null
        // A redial only makes sense while this server's tunnel is up or its ladder is walking.
        if (redial && live?.serverID != serverID && !walkingHere) {
            Log.i(
                "ValsaLiaTunnel",
                "redial server=$serverID: " +
                    (if (live == null) "no tunnel is up" else "the tunnel is on server=${live.serverID}") +
                    "; nothing to redial",
            )
            // The live session's state, else Disconnected with a fresh since, keeping the earlier
            // Disconnected's other fields.
            val state = if (live != null) {
                liveState(live)
            } else {
                (published as? TunnelState.Disconnected)?.copy(since = clock())
                    ?: TunnelState.Disconnected(since = clock())
            }
            publish(state)
            return
        }

        val started = SystemClock.elapsedRealtime()
        val server = servers(serverID)
        val place = server?.let { TunnelPlan.placeOf(it) } ?: ""
        val verb = if (redial) "redial" else "connect"
        // The Connecting state carries always-on when the system started it, when the session up
        // was always-on, or when the interface left behind was held under always-on.
        val alwaysOnStart = systemStart || live?.alwaysOn == true || alwaysOnLeft()
        publish(TunnelState.Connecting(serverID, place, server?.name ?: "", clock(), alwaysOnStart))
        // Armed for this press; a later non-Connecting publish from the same coroutine puts it
        // down.
        armTheDeadline(server?.name ?: "node $serverID", TunnelTarget.Fleet(serverID))

        val lan = lanBypass()
        Log.i(
            "ValsaLiaTunnel",
            "$verb server=$serverID: local network ${if (lan) "off the VPN" else "through the VPN"} (lan_bypass=$lan)",
        )
        val choice = transportChoice()
        // When Roads honours a different transport than the slot asked for, the journal shows the
        // honoured one followed by the asked slot.
        val honoured = Roads.honoured(choice)
        val transport = honoured.rawValue + if (honoured != choice) " slot=${choice.rawValue}" else ""
        val routing = readRouting("$verb server=$serverID")
        // With fleet hands the ladder path takes over and returns; everything below is the
        // single-plan path.
        if (walks) {
            runFleetConnect(serverID, server, verb, lan, choice, routing, redial, systemStart, automatic, alwaysOnStart, asn)
            return
        }

        val ready = when (
            val result = TunnelPlan.prepare(
                server, serverID, sdkInt, lan, choice, wgPrivateKey,
                routing = routing.asked, russian = routing.russian,
            )
        ) {
            is TunnelPlan.Refused -> {
                val detail = result.detail?.let { " ($it)" } ?: ""
                Journal.say(
                    "ValsaLiaTunnel",
                    "$verb server=$serverID refused: ${result.code}$detail transport=$transport",
                )
                // failConnect publishes an Error, which also puts this press's deadline down.
                failConnect(result.text, serverID)
                return
            }
            is TunnelPlan.Ready -> result
        }
        Journal.say(
            "ValsaLiaTunnel",
            "$verb server=$serverID plan: lan_bypass=${ready.plan.lanBypass} routes add=${ready.plan.routes.add.size}" +
                " exclude=${ready.plan.routes.exclude.size} dns=${ready.plan.dns.size}" +
                " engine=${ready.engine.word} family=${ready.family} transport=$transport",
        )
        logSplit("$verb server=$serverID", ready.plan)

        // The intent time is measured for the connected line.
        val askedAt = SystemClock.elapsedRealtime()
        val intent = askIntent(serverID, ready.family)
        val intentMs = SystemClock.elapsedRealtime() - askedAt
        // True for every start nobody pressed and for a kept session; the gate may then dial even
        // when the intent answers NodeUnavailable.
        val pressedOrKept = redial || systemStart || automatic || routingChange
        // Proceed dials (also after a failed ask), DialAgainstRefusal dials despite
        // NodeUnavailable, and NodeUnavailable or StaleList end the connect with an error.
        when (ConnectIntentGate.verdict(intent, pressedOrKept)) {
            ConnectIntentGate.Verdict.Proceed -> {
                intent.exceptionOrNull()?.let { e ->
                    Journal.say(
                        "ValsaLiaTunnel",
                        "$verb server=$serverID: connect-intent failed (${intentWord(e)}); dialling anyway (family=${ready.family})",
                    )
                }
            }
            ConnectIntentGate.Verdict.DialAgainstRefusal -> {
                Journal.say(
                    "ValsaLiaTunnel",
                    "$verb server=$serverID: connect-intent NodeUnavailable (family=${ready.family}); " +
                        (if (!redial && !routingChange) "a start nobody pressed" else "the session is kept") +
                        ", dialling anyway",
                )
            }
            ConnectIntentGate.Verdict.NodeUnavailable -> {
                Journal.say(
                    "ValsaLiaTunnel",
                    "$verb server=$serverID: connect-intent NodeUnavailable (family=${ready.family})",
                )
                failConnect("This server is unavailable right now. Try another one.", serverID)
                return
            }
            ConnectIntentGate.Verdict.StaleList -> {
                Journal.say("ValsaLiaTunnel", "$verb server=$serverID: connect-intent StaleList")
                failConnect("This server is no longer available to this device. Refresh the list.", serverID)
                return
            }
        }

        // Country and code for the live session, empty when the server is unknown.
        val where = Where(server?.country ?: "", server?.countryCode ?: "")
        // Rebuilds the plan later; only a plan of the same family may replace the one dialled now.
        val whole = {
            (
                TunnelPlan.prepare(
                    server, serverID, sdkInt, lan, choice, wgPrivateKey,
                    routing = routing.asked, russian = routing.russian,
                ) as? TunnelPlan.Ready
            )?.takeIf { it.family == ready.family }
        }
        // With nothing up the tunnel is brought up fresh; otherwise the live session is switched
        // to the new plan.
        if (live == null) {
            bringUp(ready, started, intentMs, systemStart, where, whole)
        } else {
            switchTo(live, ready, started, intentMs, systemStart, where, whole)
        }
    }

    /** Asks Central for a connect intent; a cancellation while the job is still active counts as a failure. */
    internal suspend fun askIntent(serverID: Long, family: String): Result<CentralClient.IntentResult> =
        try {
            Result.success(connectIntent(serverID, family))
        } catch (e: CancellationException) {
            // Rethrown only when this coroutine itself was cancelled; a CancellationException from
            // the call while the job stays active becomes a failed ask, and the gate decides what
            // follows.
            if (!coroutineContext.isActive) {
                Journal.say("ValsaLiaTunnel", "connect server=$serverID: superseded while asking Central")
                throw e
            }
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(e)
        }

    // A null answer from alwaysOn counts as off.
    private fun alwaysOnNow(systemStart: Boolean): Boolean = systemStart || alwaysOn() == true

    // A null answer counts as no lockdown.
    private fun lockdownNow(): Boolean = lockdown() == true

    // Set when a connect starts laying an interface; reset at the start of each AI work.
    private var touched = false

    // Marks a coroutine that already holds [running], so nested commands do not lock it again.
    private class InCommand : AbstractCoroutineContextElement(Key) {
        /**
         * Key of the InCommand marker; underRunning looks it up in the coroutine context.
         */
        companion object Key : CoroutineContext.Key<InCommand>
    }

    // Failures of the two suppliers are journaled and absorbed: an unreadable mode routes
    // everything through the VPN, and an unreadable list keeps the mode with an empty list.
    private fun readRouting(who: String): Routing {
        val routing = try {
            russianRouting()
        } catch (e: Exception) {
            Journal.say(
                "ValsaLiaTunnel",
                "$who: russian routing could not be read (${e.javaClass.simpleName}); everything through the VPN",
                Log.WARN,
            )
            return Routing.EVERYTHING
        }
        // A mode that uses no list skips reading the routes.
        if (!routing.usesList) {
            Journal.say("ValsaLiaTunnel", "$who: russian routing ${routing.rawValue}")
            return Routing(routing, emptyList())
        }
        val routes = try {
            splitRoutes()
        } catch (e: Exception) {
            Journal.say(
                "ValsaLiaTunnel",
                "$who: russian routing ${routing.rawValue}, the list could not be read (${e.javaClass.simpleName})",
                Log.WARN,
            )
            return Routing(routing, emptyList())
        }
        // The routes' groups are unioned into one list; routes may be null when none are stored,
        // and the null is passed on as is.
        val list = RussianList.union(routes?.groups)
        // A version is shown raw only when it is eight hex digits; "none" when there are no
        // routes.
        val version = routes?.version?.let { versionWord(it) } ?: "none"
        Journal.say(
            "ValsaLiaTunnel",
            "$who: russian routing ${routing.rawValue}, list $version, ${list.size} entries",
        )
        return Routing(routing, list)
    }

    private fun logSplit(who: String, plan: TunnelPlan) {
        // Maps the plan's inert reason to a journal word; the Android 13 reason is matched by its
        // exact sentence, and the refusal reason by listRefusedReason for the plan's routing.
        val inert = when (plan.splitInertReason) {
            null -> "none"
            "VPN except Russian sites needs Android 13 or newer \u2014 everything is going through the VPN." ->
                "below_android_13"
            TunnelPlan.listRefusedReason(plan.split.routing) -> "refused_by_the_system"
            else -> "no_usable_list"
        }
        Journal.say(
            "ValsaLiaTunnel",
            "$who routes: russian=${plan.russianRouting.rawValue} prefixes=${plan.russianPrefixCount} " +
                "ipv6=${if (plan.ipv6Direct) "direct" else "blocked"} inert=$inert",
        )
    }

    // When the system refuses the interface under the Russian list, the whole tunnel is laid instead.
    private fun <T> establishLaid(
        laid: T,
        planOf: (T) -> TunnelPlan,
        who: String,
        whole: () -> T?,
    ): Pair<T, OnceFd?> {
        // Only IllegalArgumentException and IllegalStateException from establish lead to the
        // fallback; any other exception passes through untouched.
        val plan = planOf(laid)
        val e: RuntimeException = try {
            return laid to establish(plan)
        } catch (e: IllegalArgumentException) {
            e
        } catch (e: IllegalStateException) {
            e
        }
        // With no Russian prefixes applied the refusal is not the list's doing, so it is rethrown.
        if (plan.split.applied.isEmpty()) throw e
        // No whole plan to fall back to: the original refusal is rethrown.
        val fallback = whole() ?: throw e
        Journal.say(
            "ValsaLiaTunnel",
            "$who: the system refused the interface under the Russian list (${e.javaClass.name}, " +
                "russian=${plan.russianRouting.rawValue} prefixes=${plan.russianPrefixCount}); the whole tunnel instead",
        )
        logSplit(who, planOf(fallback))
        // The plan returned beside the fd tells the caller which one was laid; callers compare it
        // by identity with what they asked for to learn that the list was dropped.
        return fallback to establish(planOf(fallback))
    }

    // Lays the interface, starts the engine on it and publishes Connected. Protection is taken
    // first and given back on each failure path, and the fd is closed when the engine refuses it.
    private fun bringUp(
        ready: TunnelPlan.Ready,
        started: Long,
        intentMs: Long,
        systemStart: Boolean,
        where: Where,
        whole: () -> TunnelPlan.Ready?,
    ) {
        touched = true
        // Taken before establish and given back below on every failure.
        engine.protect()
        val establishStart = SystemClock.elapsedRealtime()
        val (laid, fd) = try {
            establishLaid(ready, { it.plan }, "connect server=${ready.plan.serverID}", whole)
        } catch (e: Exception) {
            Journal.say(
                "ValsaLiaTunnel",
                "connect server=${ready.plan.serverID}: establish() threw ${e.javaClass.name}",
            )
            engine.unprotect()
            failConnect("The system refused the tunnel settings.", ready.plan.serverID)
            return
        }
        val plan = laid.plan
        // A null fd means the user has not granted VPN consent.
        if (fd == null) {
            Journal.say(
                "ValsaLiaTunnel",
                "connect server=${plan.serverID}: establish() returned null (no VPN consent)",
            )
            engine.unprotect()
            failConnect(
                "VPN permission is not granted. Allow ValsaLia to set up a VPN and try again.",
                plan.serverID,
            )
            return
        }
        val establishMs = SystemClock.elapsedRealtime() - establishStart
        // A non-null result is the engine's refusal text; startRefusal turns it into the published
        // words.
        val startError = engine.start(laid.engine, fd)
        if (startError != null) {
            Journal.say(
                "ValsaLiaTunnel",
                "connect server=${plan.serverID}: the engine did not start (${laid.engine.word})",
            )
            // The fd closes before unprotect, so no interface is left behind.
            fd.close()
            engine.unprotect()
            failConnect(startRefusal(startError), plan.serverID)
            return
        }
        val up = Live(
            plan.target,
            plan.place,
            plan.name,
            clock(),
            fd,
            laid.engine as? TunnelPlan.Engine.Xray,
            alwaysOnNow(systemStart),
            where.country,
            where.countryCode,
            road = laid.engine.road,
            lockdown = lockdownNow(),
            split = plan.split,
            press = pressing.get(),
        )
        // The session becomes live only after the engine started.
        live = up
        Journal.say(
            "ValsaLiaTunnel",
            "connected server=${plan.serverID} intent_ms=$intentMs establish_ms=$establishMs " +
                "total_ms=${SystemClock.elapsedRealtime() - started} engine=${up.engine}",
        )
        sayIfWaiting(up)
        publish(connectedState(up))
    }

    // Moves a live session to another fleet server. An xray engine is stopped before the new
    // interface is laid and started again on the old fd if laying fails; an awg engine keeps
    // running until the new interface exists, so a failed lay leaves the old session untouched.
    private fun switchTo(
        old: Live,
        ready: TunnelPlan.Ready,
        started: Long,
        intentMs: Long,
        systemStart: Boolean,
        where: Where,
        whole: () -> TunnelPlan.Ready?,
    ) {
        touched = true
        // Leaving a home session: a home link runs without protection, so it is taken here for the
        // new engine.
        if (old.home != null) engine.protect()
        val xray = old.xray
        // An xray engine is stopped before the new interface is laid; AmneziaWG only after.
        val stopFirst = xray != null
        if (stopFirst && engine.stop() != null) {
            Log.w("ValsaLiaTunnel", "switch: the engine reported an error on stop")
        }
        val establishStart = SystemClock.elapsedRealtime()
        // failure carries the journal words: "returned null", or "threw" with the class name.
        val (laid, fd, failure) = try {
            val pair = establishLaid(ready, { it.plan }, "switch server=${old.serverID}->${ready.plan.serverID}", whole)
            Triple(pair.first, pair.second, "returned null")
        } catch (e: Exception) {
            Triple(ready, null, "threw ${e.javaClass.name}")
        }
        val plan = laid.plan
        val establishMs = SystemClock.elapsedRealtime() - establishStart
        if (fd == null) {
            // Under a routing change the old session cannot stay: it is dropped with the refusal,
            // and an awg engine still running is stopped by dropLive.
            if (routingChange) {
                Journal.say(
                    "ValsaLiaTunnel",
                    "switch server=${old.serverID}->${plan.serverID} failed: establish() $failure",
                )
                dropLive(
                    old,
                    if (failure == "returned null") {
                        "VPN permission is not granted. Allow ValsaLia to set up a VPN and try again."
                    } else {
                        "The system refused the tunnel settings."
                    },
                    plan.target,
                    xray == null,
                )
                return
            }
            // The awg engine never stopped, so the old session simply stands with a switch notice;
            // protection taken for a home session is given back.
            if (xray == null) {
                if (old.home != null) engine.unprotect()
                Journal.say(
                    "ValsaLiaTunnel",
                    "switch server=${old.serverID}->${plan.serverID} failed: establish() $failure" +
                        "; the AmneziaWG device never stopped total_ms=${SystemClock.elapsedRealtime() - started}",
                )
                publish(liveState(old, switchNotice(plan.place)))
                return
            }
            // The xray engine stopped above is started again on the old fd; if that fails, the old
            // session is lost too.
            if (engine.start(xray, old.fd) != null) {
                old.fd.close()
                live = null
                engine.unprotect()
                Journal.say(
                    "ValsaLiaTunnel",
                    "switch server=${old.serverID}->${plan.serverID} failed: establish() $failure" +
                        ", and the engine did not come back on the old fd",
                )
                publish(
                    TunnelState.Error(
                        "Could not switch servers, and the previous connection was lost.",
                        plan.serverID,
                        clock(),
                    ),
                )
                return
            }
            Journal.say(
                "ValsaLiaTunnel",
                "switch server=${old.serverID}->${plan.serverID} failed: establish() $failure" +
                    "; the engine is back on the old fd total_ms=${SystemClock.elapsedRealtime() - started}",
            )
            publish(liveState(old, switchNotice(plan.place)))
            return
        }
        // The awg engine is stopped only now that the new interface exists.
        if (!stopFirst && engine.stop() != null) {
            Log.w("ValsaLiaTunnel", "switch: the engine reported an error on stop")
        }
        val startError = engine.start(laid.engine, fd)
        // The old fd closes whether or not the new engine started; from here the old session is
        // gone.
        old.fd.close()
        // Leaving a home session ends its timers and tells the host the home session is over.
        if (old.home != null) endHomeSession()
        if (startError != null) {
            fd.close()
            live = null
            engine.unprotect()
            Journal.say(
                "ValsaLiaTunnel",
                "switch server=${old.serverID}->${plan.serverID} failed: the engine did not start on the new fd",
            )
            publish(TunnelState.Error(startRefusal(startError), plan.serverID, clock()))
            return
        }
        // Built like bringUp's session, from the laid plan and its engine.
        val up = Live(
            plan.target,
            plan.place,
            plan.name,
            clock(),
            fd,
            laid.engine as? TunnelPlan.Engine.Xray,
            alwaysOnNow(systemStart),
            where.country,
            where.countryCode,
            road = laid.engine.road,
            lockdown = lockdownNow(),
            split = plan.split,
            press = pressing.get(),
        )
        live = up
        // order names which switch path ran, for the journal.
        val order = if (stopFirst) "stop_first" else "establish_first"
        Journal.say(
            "ValsaLiaTunnel",
            "switched server=${old.serverID}->${plan.serverID} order=$order intent_ms=$intentMs " +
                "establish_ms=$establishMs total_ms=${SystemClock.elapsedRealtime() - started} " +
                "engine=${old.engine}->${up.engine}",
        )
        sayIfWaiting(up)
        publish(connectedState(up))
    }

    // No ASN means no memory to read; a failed read is journaled, and the plan is made without a
    // sweep.
    private fun readCarryMemory(word: String, serverID: Long, asn: Long?): NodeCarrySweep? {
        if (asn == null) return null
        return try {
            carryMemory()[asn]
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Journal.say(
                "ValsaLiaTunnel",
                "$word server=$serverID: the carry memory did not read (${e.javaClass.simpleName}); the plan before a sweep",
            )
            null
        }
    }

    // Runs block and answers instead(e) for any Exception other than cancellation, after logging
    // which hand failed.
    private fun <T> guarded(run: FleetRun, what: String, instead: (Exception) -> T, block: () -> T): T =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(
                "ValsaLiaTunnel",
                "fleet server=${run.serverID}: the $what hand failed unexpectedly (${e.javaClass.name})",
            )
            instead(e)
        }

    // A last resort when failing a run itself failed: each step is wrapped so one throwing step
    // does not stop the next, and the error shown prefers the run's fatal text.
    internal fun failedFailing(run: FleetRun, face: String) {
        try {
            endRun(run, "the walk failed")
        } catch (e: Exception) {
            Log.w("ValsaLiaTunnel", "recover: end the walk threw ${e.javaClass.name}")
        }
        val up = live?.takeIf { it.fleet === run }
        if (up != null) {
            try {
                engine.stop()
            } catch (e: Exception) {
                Log.w("ValsaLiaTunnel", "recover: stop threw ${e.javaClass.name}")
            }
            try {
                up.fd.close()
            } catch (e: Exception) {
                Log.w("ValsaLiaTunnel", "recover: close threw ${e.javaClass.name}")
            }
            live = null
            try {
                engine.unprotect()
            } catch (e: Exception) {
                Log.w("ValsaLiaTunnel", "recover: unprotect threw ${e.javaClass.name}")
            }
        }
        publish(
            TunnelState.Error(
                run.fatal ?: face,
                run.target,
                clock(),
                null,
                FleetAiWalk.EndKind.Failed.word,
            ),
        )
    }

    // Mutex is not reentrant: a call already inside a command's InCommand context runs the block
    // directly instead of waiting on the lock its own command holds; any other caller takes
    // running first.
    private suspend fun <T> underRunning(block: () -> T): T {
        if (coroutineContext[InCommand] != null) return block()
        return running.withLock { block() }
    }

    /**
     * Runs the fleet connect flow: picks the transport, plans the rows, drops the families whose
     * node refuses the connect intent, and hands the run to the walker.
     */
    private suspend fun runFleetConnect(
        serverID: Long,
        server: Server?,
        word: String,
        lan: Boolean,
        choice: TransportChoice,
        routing: Routing,
        redial: Boolean,
        systemStart: Boolean,
        automatic: Boolean,
        alwaysBefore: Boolean,
        asn: Long?,
    ) {
        // A server not in the list cannot be planned, so the connect is refused.
        if (server == null) {
            failConnect(
                "This server is not in your list any more. Refresh the list and try again.",
                serverID,
                FleetAiWalk.EndKind.Refused.word,
            )
            return
        }
        val honoured = Roads.honoured(choice)
        val transport = honoured.rawValue + if (honoured != choice) " slot=${choice.rawValue}" else ""
        val sweep = readCarryMemory(word, serverID, asn)
        // The plan is built from the server, the transport choice, the ASN and the sweep memory;
        // planned.own says whether memory shaped it.
        val planned = Roads.fleetPlan(server, choice, asn, sweep)
        val green = planned.green
        // A refusal of the whole plan fails the connect with its message; openingKind picks the
        // end word.
        val plan = planned.plan.getOrElse { e ->
            val refusal = e as? ConnectRefusal
            Journal.say(
                "ValsaLiaTunnel",
                "$word server=$serverID refused: ${refusal?.javaClass?.simpleName ?: e.javaClass.simpleName} transport=$transport",
            )
            failConnect(
                refusal?.message ?: "Something went wrong while connecting. Try again.",
                serverID,
                openingKind(refusal, asn),
            )
            return
        }

        var firstRefusal: TunnelPlan.Refused? = null
        var split: PlanSplit? = null
        // Rows this device cannot prepare are filtered out, and the first refusal is kept for the
        // error text. The split of the first ready row is kept for measuredOf.
        val rows = plan.rows.withIndex().filter { (index, row) ->
            val n = index + 1
            val head = "$word server=$serverID row $n/${plan.rows.size} ${rowWord(row)}"
            when (val prepared = TunnelPlan.prepareRow(
                server, row, sdkInt, lan, wgPrivateKey,
                routing = routing.asked,
                russian = routing.russian,
            )) {
                is TunnelPlan.Ready -> {
                    if (split == null) split = prepared.plan.split
                    Journal.say(
                        "ValsaLiaTunnel",
                        "$word server=$serverID plan: row=$n/${plan.rows.size}" +
                            " lan_bypass=${prepared.plan.lanBypass}" +
                            " routes add=${prepared.plan.routes.add.size}" +
                            " exclude=${prepared.plan.routes.exclude.size}" +
                            " dns=${prepared.plan.dns.size}" +
                            " engine=${prepared.engine.word}" +
                            " family=${prepared.family}" +
                            " transport=$transport",
                    )
                    true
                }
                is TunnelPlan.Refused -> {
                    Journal.say(
                        "ValsaLiaTunnel",
                        "$head refused: ${prepared.code}${prepared.detail?.let { " ($it)" } ?: ""}",
                    )
                    if (firstRefusal == null) firstRefusal = prepared
                    false
                }
            }
        }.map { it.value }

        // No row survived preparation.
        if (rows.isEmpty()) {
            failConnect(
                firstRefusal?.text ?: "This node offers nothing this app can use.",
                serverID,
                FleetAiWalk.EndKind.Refused.word,
            )
            return
        }
        var fleet = plan.copy(rows = rows)
        Journal.say(
            "ValsaLiaTunnel",
            "$word server=$serverID ladder: ${rows.joinToString(" \u2192 ") { rowWord(it) }}" +
                " green=${green?.sorted()?.joinToString(",") ?: "none"}" +
                " families=${fleet.families.joinToString(",")}" +
                " memory=${if (planned.own) "own" else "none"}",
        )

        // A start the user did not press keeps dialling when the node refuses the intent.
        val kept = redial || systemStart || automatic || routingChange
        // One answer per family of the plan, asked inside a child scope of this command.
        val answers = coroutineScope { FleetConnectAnswers(fleet, this@TunnelController, serverID).answer(this) }

        // Families whose node answered NodeUnavailable on a pressed start; their rows are dropped
        // below.
        val unavailable = LinkedHashSet<String>()
        for ((family, answer) in answers) {
            when (ConnectIntentGate.verdict(answer, kept)) {
                ConnectIntentGate.Verdict.Proceed -> {
                    answer.exceptionOrNull()?.let { e ->
                        Journal.say(
                            "ValsaLiaTunnel",
                            "$word server=$serverID: connect-intent failed (${intentWord(e)}); dialling anyway (family=$family)",
                        )
                    }
                }
                ConnectIntentGate.Verdict.DialAgainstRefusal -> {
                    Journal.say(
                        "ValsaLiaTunnel",
                        "$word server=$serverID: connect-intent NodeUnavailable (family=$family); " +
                            (if (!redial && !routingChange) "a start nobody pressed" else "the session is kept") +
                            ", dialling anyway",
                    )
                }
                ConnectIntentGate.Verdict.NodeUnavailable -> {
                    Journal.say(
                        "ValsaLiaTunnel",
                        "$word server=$serverID: connect-intent NodeUnavailable (family=$family) \u2014 its rows are left out",
                    )
                    unavailable.add(family)
                }
                ConnectIntentGate.Verdict.StaleList -> {
                    Journal.say(
                        "ValsaLiaTunnel",
                        "$word server=$serverID: connect-intent StaleList (family=$family)",
                    )
                    failConnect(
                        "This server is no longer available to this device. Refresh the list.",
                        serverID,
                        FleetAiWalk.EndKind.Refused.word,
                    )
                    return
                }
            }
        }

        // Example: families A and B, A answered NodeUnavailable on a press: only B's rows stay;
        // with every family dropped the connect fails.
        fleet = fleet.dropping(unavailable)
        if (fleet.rows.isEmpty()) {
            failConnect(
                "This server is unavailable right now. Try another one.",
                serverID,
                FleetAiWalk.EndKind.Refused.word,
            )
            return
        }
        // The reason handed to the driver; the first matching flag wins.
        val why = when {
            redial -> "a redial"
            systemStart -> "the system's always-on start"
            automatic -> "a start nobody pressed (a boot's, an update's or the app's own)"
            else -> "a press"
        }
        // A walk under OnlyRussia is not measured, and says why.
        val (measured, unmeasuredWhy) = measuredOf(fleet, split)
        val run = FleetRun(
            serverID,
            server,
            TunnelPlan.placeOf(server),
            server.name,
            Where(server.country ?: "", server.countryCode ?: ""),
            lan,
            routing,
            systemStart,
            routingChange,
            alwaysBefore,
            word,
        )
        // The run carries routingChange from this command and the always-on flag read before the
        // walk.
        walk(run, fleet, why, measured, unmeasuredWhy)
    }

    private fun measuredOf(plan: FleetPlan, split: PlanSplit?): Pair<Boolean, String> {
        // Only the OnlyRussia split makes the walk unmeasured; the plan itself is not read.
        if (split?.effective == RussianRouting.OnlyRussia) {
            return false to "Russia alone rides the tunnel and the witness is outside the list"
        }
        return true to ""
    }

    // Makes run the current run and starts it: ends the previous run, takes over an interface its
    // AI session held, starts the sweep and the word collector, asks the driver to start, and on
    // Stands holds an interface if nothing is up, runs the driver, starts the sampler and
    // publishes the word. A start that throws ends the run before rethrowing.
    private suspend fun walk(
        run: FleetRun,
        plan: FleetPlan,
        why: String,
        measured: Boolean,
        unmeasuredWhy: String,
    ): FleetDriver.StartAnswer? {
        // When the old and new runs serve the same AI session, ending the old one keeps its sweep
        // and held interface for that session.
        val ended = fleetRun
        if (ended != null) {
            endRun(ended, "another walk began", ended.ai != null && ended.ai === run.ai)
        }
        run.plan = plan
        // From here the run is current; publishWord, raiseRow, the sampler and the fail hand all
        // check this slot.
        fleetRun = run
        fleetJob = run.job
        // An interface the AI session held moves over to this run.
        run.ai?.let { ai ->
            ai.held?.let { held ->
                ai.held = null
                // The held interface moves to the run, closing a different one the run held
                // before.
                hold(run, held)
            }
        }
        // Started before the driver, so the sweep is up by the time the first row is raised.
        startSweep(run)
        // The run's word is followed on a child of the run's job.
        CoroutineScope(scope.coroutineContext + run.job).launch(
            CoroutineName("fleet word") + inherited(),
        ) { run.driver.word.collect(WalkCollector(this@TunnelController, run)) }
        val answer = try {
            // InCommand marks the start, so the driver's raise and port hands, which go through
            // underRunning, do not wait on the running lock this command already holds.
            withContext(InCommand()) {
                run.driver.start(plan, measured, unmeasuredWhy, why)
            }
        } catch (failed: Throwable) {
            // A start that fails or is cancelled ends the run before the failure goes on.
            val reason = if (failed is CancellationException) "the connect was called off"
            else "the start failed (${failed.javaClass.simpleName})"
            endRun(run, reason)
            throw failed
        }
        // A run ended during start, for example by a stop, has nothing more to do.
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
        // The driver walks on in its own coroutines; the sampler and the first published word
        // follow.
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
        // A run no longer current is not raised; a fatal text from an earlier row ends the walk
        // with it.
        if (run.ended || fleetRun !== run) return "the session was put down"
        run.fatal?.let { return it }
        publishWord(run)
        // The flag asks the planner to drop the routing lists.
        val answerOnce: (Boolean) -> TunnelPlan.Result = { consented ->
            TunnelPlan.prepareRow(run.server, row, sdkInt, run.lan, wgPrivateKey, routing = run.routing.asked, russian = run.routing.russian, listRefused = consented || run.routing.listRefused)
        }

        // The row is planned with the lists when allowed; a refused plan becomes a failed start
        // word for the driver.
        val laid = when (val a = answerOnce(false)) {
            is TunnelPlan.Refused -> {
                val line = "${run.word} server=${run.serverID} ${rowWord(row)}: refused (${a.code})"
                Journal.say("WaymarkTunnel", line)
                return "engine start FAILED: ${a.text}"
            }
            is TunnelPlan.Ready -> a
        }
        // A closed controller raises nothing.
        if (!scope.isActive) return "the controller was closed"
        // The engine line for the row goes to the fleet tape with the run's endpoints masked.
        tape(run, FleetTarget(run.server, FleetPlan.rung(row, run.server), emptyList()).engineLine)
        return try {
            // raiseOn may still throw from the engine; the failure becomes a word, so the driver
            // can move on.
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

    // Brings the row up. With nothing live it protects, lays and starts the engine; with a session
    // up it replaces that session's interface and engine, keeping the old one when the new
    // interface cannot be laid. Returns null on success, else a failure word; a refusal by the
    // system or a missing consent also sets run.fatal.
    private fun raiseOn(run: FleetRun, row: FleetAttemptTable.Row, laid: TunnelPlan.Ready, whole: () -> TunnelPlan.Ready?): String? {
        var active = laid
        val line = "${run.word} server=${run.serverID}"
        val t0 = SystemClock.elapsedRealtime()
        val before = live
        return if (before == null) {
            // The first row: protect, establish, start the engine.
            engine.protect()
            // The fallback to the whole plan is tried when the system refuses the Russian list.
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
            // An engine that will not start leaves the interface held with no engine and
            // protection kept, so the VPN stays while the driver tries its next row.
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
            // An xray engine is stopped first; awg keeps running until the new interface exists.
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
                // The fatal words depend on whether establish threw or gave no fd.
                run.fatal = if (reason != "returned null") "The system refused the tunnel settings." else "VPN permission is not granted. Allow Waymark to set up a VPN and try again."
                // An awg engine never stopped: the old session stands, and only the failure word
                // returns.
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
            // An awg engine is stopped only now that the new interface exists.
            if (!hadEngine && engine.stop() != null) Log.w("WaymarkTunnel", "fleet: the engine reported an error on stop")
            val startError = engine.start(next.engine, fd)
            // The old fd closes whether or not the new engine started.
            before.fd.close()
            if (before.home != null) endHomeSession()
            // A new engine that will not start leaves nothing live; the new interface is held with
            // no engine for the next row.
            if (startError != null) {
                live = null
                run.rowUp = null
                hold(run, fd)
                Journal.say("WaymarkTunnel", "$line: the engine did not start on the new fd (${next.engine.word}); its interface is held with no engine")
                return "engine start FAILED: ${Companion.startRefusal(startError)}"
            }
            // since: the run's own session keeps its time; a new run under the same AI session
            // keeps the time of the session it replaces; any other run starts now.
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
        // A plan laid without its list marks the run's routing refused, so the run's later rows
        // are planned without the list too.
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
        // rowUp is what bind and renewRowPort read.
        run.rowUp = row
        // An interface held while waiting is closed now that an engine runs on its own one.
        run.held?.let { stale ->
            run.held = null
            stale.close()
        }
        Journal.say("WaymarkTunnel", "${run.word} server=${run.serverID} ${rowWord(row)}: up engine=${laid.engine.word} establish_ms=$establishMs")
        return null
    }

    /** Establishes the first row's interface and holds it with no engine while the walk waits for the network. */
    private fun holdForTheRoad(run: FleetRun, plan: FleetPlan) {
        // Only the first row is laid; with no row, or a row this device refuses, nothing is held.
        val row = plan.rows.firstOrNull() ?: return
        val line = "${run.word} server=${run.serverID}"
        val answerOnce: (Boolean) -> TunnelPlan.Result = { consented ->
            TunnelPlan.prepareRow(run.server, row, sdkInt, run.lan, wgPrivateKey, routing = run.routing.asked, russian = run.routing.russian, listRefused = consented || run.routing.listRefused)
        }

        val laid = when (val a = answerOnce(false)) {
            is TunnelPlan.Refused -> {
                Journal.say("WaymarkTunnel", "$line ${rowWord(row)}: waits for the network \u2014 no interface to hold (${a.code})")
                return
            }
            is TunnelPlan.Ready -> a
        }
        // Protection is kept while the interface is held; each failure path below gives it back.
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
        // A fallback without the list was laid, so the run's later rows go without it too.
        if (moved !== laid) run.routing = run.routing.refused()
        hold(run, fd)
        Journal.say("WaymarkTunnel", "$line ${rowWord(row)}: waits for the network \u2014 its interface held with no engine until the road returns")
    }

    /** Holds [fd] for the run, closing the descriptor it held before unless it is the same one. */
    private fun hold(run: FleetRun, fd: OnceFd) {
        // Holding the same fd again leaves it open; a different old one is closed first.
        run.held?.let { old ->
            if (old !== fd) old.close()
        }
        run.held = fd
    }

    /** Renews the engine's local port for the live run and tapes the result. */
    private fun renewRowPort(run: FleetRun, why: FleetSession.PortRenewal) {
        // Only for the current run while its own session is live; anything else is ignored.
        if (run.ended || fleetRun !== run || live?.fleet !== run) return
        val row = if (why == FleetSession.PortRenewal.Row) {
            // The report's row number counts from one.
            run.driver.word.value?.row?.let { run.plan?.rows?.getOrNull(it - 1) }
        } else {
            null
        }
        // The row the driver reports as up becomes rowUp when it can be found in the plan.
        if (row != null) run.rowUp = row
        // A null socket means the port could not be renewed.
        val socket = engine.renewLocalPort()
        tape(run, "${why.prefix}: ${if (socket == null) "the port could not be renewed" else "local port $socket"}")
    }

    /** Passes the driver's current word to the sweep and publishes the state it makes. */
    internal fun publishWord(run: FleetRun) {
        // Only the current run may publish.
        if (run.ended || fleetRun !== run) return
        // Nothing to publish until the driver has said a word.
        val report = run.driver.word.value ?: return
        run.sweeping?.let { own ->
            try {
                // The sweep hears whether the session is connected.
                own.sweeper.session(report.phase == FleetSessionReport.Phase.Connected)
            } catch (ignored: CancellationException) {
                throw ignored
            } catch (watcherFailed: Exception) {
                Log.e("WaymarkTunnel", "carry: the sweep's session word failed unexpectedly (${watcherFailed.javaClass.name})")
            }
        }
        val state = fleetState(run, report, notice = null) ?: return
        // Only a state different from the last one published goes out.
        if (state != published) publish(state)
    }

  /** Whether the engine's protection was taken for [rowLeft] and goes with it. */
  private var rowLeftProtected: Boolean = false

    private fun fleetState(
        run: FleetRun,
        word: FleetSessionReport,
        notice: String?,
    ): TunnelState? {
        // An ended run has no state to show.
        if (run.ended) return null
        return wordState(run, word, notice)
    }

    private fun sampleFleet(fleet: FleetHands, run: FleetRun) {
        // A report that cannot be read is logged, and nothing is published this round.
        val report =
            try {
                run.driver.word.value
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("ValsaLiaTunnel", "fleet server=${run.serverID}: the report read failed")
                null
            }
        if (report == null || run.ended) return
        // Only the current run publishes.
        if (fleetRun !== run) return
        val state = fleetState(run, report, null)
        if (state != null) publish(state)
    }

    private fun wordState(
        run: FleetRun,
        word: FleetSessionReport,
        notice: String?,
    ): TunnelState? {
        // A report without a published phase, a row or a protocol name makes no state.
        if (word.phase !in FleetFacts.PHASE_WORDS) return null
        val phase = word.phase
        val row = word.row ?: return null
        val rows = word.rows
        val protocolName = word.protocolName ?: return null
        // The checked time is given only while the report says the session carries; otherwise 0.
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
        val up = this.live?.takeIf { it.fleet === run }
        // A run that carries (or has carried past its connecting phase) shows its live session as Connected.
        val carrying =
            word.phase == FleetSessionReport.Phase.Connected ||
                (word.carriedSince != null && word.phase != FleetSessionReport.Phase.Connecting)
        // Example: a WaitingForNetwork report with carriedSince set and the run's session live
        // shows Connected with waitingForNetwork true; a Connecting report shows Connecting even
        // after the run carried.
        if (up != null && carrying) {
            return connectedState(up, notice).copy(
                waitingForNetwork = word.phase == FleetSessionReport.Phase.WaitingForNetwork,
                fleet = facts,
            )
        }
        // Otherwise Connecting for the run, with always-on from its live session or from before
        // the run.
        return TunnelState.Connecting(
            run.target,
            run.place,
            run.name,
            run.since,
            up?.alwaysOn ?: run.alwaysBefore,
            notice = notice,
            fleet = facts,
        )
    }

    /** Fail a fleet run on the surface it held: its own live session goes down, others are dropped or kept as they stand. */
    internal fun failFleet(
        run: FleetRun,
        face: String,
    ) {
        // The run's fatal text, set by a refused interface or consent, wins over the face.
        val fatal = run.fatal ?: face
        val faces = FleetAiWalk.EndKind.Failed.word
        endRun(run, "the walk failed")
        val up = live
        // The run's own session goes down with the error.
        if (up != null && up.fleet === run) {
            takeDown(up, "the walk failed")
            publish(TunnelState.Error(fatal, run.target, clock(), null, faces))
        } else if (up != null && run.routingChanged) {
            // Under a routing change the old session cannot stay.
            dropLive(up, fatal, run.target, outcome = faces)
        } else if (up != null && orphaned(up)) {
            // A session nothing watches any more is dropped rather than shown Connected.
            dropLive(
                up,
                fatal,
                run.target,
                why = "no walk watches the session up any more — it goes down, never Connected unwatched",
                outcome = faces,
            )
        } else if (up != null) {
            // Otherwise the session stands: with a switch notice when the run had a fatal text,
            // else with the face as its notice.
            publish(liveState(up, if (run.fatal != null) switchNotice(run.place) else fatal))
        } else {
            // Nothing up: only the error.
            publish(TunnelState.Error(fatal, run.target, clock(), null, faces))
        }
    }

    /** Bring a session's hole down: stop the engine, close the interface fd, clear the field. */
    private fun takeDown(
        up: Live,
        why: String,
    ) {
        // Stops the engine, closes the fd, clears live only if it still is this session, and gives
        // protection back.
        if (engine.stop() != null) Log.w("ValsaLiaTunnel", "fleet: the engine reported an error on stop")
        up.fd.close()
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
        // Order: the end is put down first so the run reads as ended, then the driver stops and
        // the run's job and its children are cancelled.
        run.end.putDown()
        run.driver.stop(why)
        run.job.cancel()
        if (fleetRun === run) fleetRun = null
        val owner = run.ai
        // With keepTheSweep and an AI session still walking, the sweep stays with the session
        // (only the run's reference is dropped) and the held interface moves to the session.
        if (keepTheSweep && owner != null && !owner.ended) {
            run.sweeping = null
            val kept = run.held
            if (kept != null) {
                run.held = null
                // A different interface the session held is closed first.
                owner.held?.takeIf { it !== kept }?.close()
                owner.held = kept
            }
            return
        }
        // Otherwise the sweep is settled, which may block for its settle limit.
        endSweep(run, why)
        val kept = run.held
        if (kept != null) {
            run.held = null
            // An AI run with nothing live leaves its interface as rowLeft, keeping the VPN up
            // until the next command lays its own.
            if (owner != null && live == null) {
                leaveTheHole(kept, owner.alwaysBefore || alwaysOnAnswer(), why)
                return
            }
            kept.close()
            // Protection is given back only with no session up.
            if (live == null) engine.unprotect()
            Journal.say("ValsaLiaTunnel", "fleet server=${run.serverID}: the held interface goes — $why")
        }
    }

    private fun startSampler(run: FleetRun) {
        val handles = fleet ?: return
        // The sampler runs as a child of the run's job, so endRun cancels it.
        CoroutineScope(scope.coroutineContext + run.job).launch(
            CoroutineName("fleet sampler") + inherited(),
        ) { FleetSampler(handles, this@TunnelController, run).loop() }
    }

    /** Journal a fleet line through the fleet hands, masking the run's endpoints. */
    private fun tape(
        run: FleetRun,
        line: String,
    ) {
        try {
            // Every row endpoint of the plan and the server's endpoint are masked first, then bare
            // addresses.
            fleet?.say(Companion.masked(line, run.plan?.rows?.map { row -> row.endpoint }.orEmpty() + run.server.endpoint))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "fleet server=${run.serverID}: the tape failed unexpectedly (${e.javaClass.name})")
        }
    }

    /** A row's wire word: the protocol name, with `+port` where the row takes a new local port. */
    private fun rowWord(row: FleetAttemptTable.Row): String = row.protocolName + if (row.newLocalPort) "+port" else ""

    // A list the operator answered off the tunnel wins over the app's list.
    private fun sessionList(session: AiSession): List<Server> = session.list ?: listNow()

    // A list that cannot be read counts as empty.
    private fun listNow(): List<Server> =
        try {
            serverList()
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "fleet AI: the list did not read (${e.javaClass.name})")
            emptyList()
        }

    // Builds the AI walk's table from the session's list, the debug lever, the operator, memory,
    // pings and an anchor node.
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
        // A null lever keeps every node; a set keeps only its ids, so the default empty set keeps
        // none.
        val nodes = list.filter { only == null || it.id in only }
        // Without a heard ASN, the operator is the one all asn-based recommendations name, if they
        // agree.
        val operator = asn ?: listsOperator(list)
        // Memory is read only for a known ASN.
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

    // Failed pings are journaled; the table is built without them.
    private fun pingsNow(): Map<Long, Int> =
        try {
            pings()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Journal.say("ValsaLiaTunnel", "connect AI: the app's pings did not read (${e.javaClass.simpleName}); the table without them")
            emptyMap()
        }

    // A failed memory read is journaled; the table is built without it.
    private fun readAiMemory(asn: Long): NodeCarrySweep? =
        try {
            carryMemory()[asn]
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Journal.say("ValsaLiaTunnel", "connect AI: the carry memory did not read (${e.javaClass.simpleName}); the table without it")
            null
        }

    // Writes an AI line to the fleet tape with bare addresses masked.
    internal fun aiTape(line: String) {
        try {
            fleet?.say(Companion.masked(line, emptyList()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "fleet AI: the tape failed unexpectedly (${e.javaClass.name})")
        }
    }

    // Opens an AI walk: refuses without fleet hands, answers a repeat, puts down the session it
    // replaces, then creates the new session. Without a known operator (a start nobody pressed, or
    // no ASN) the session waits for one in the background; otherwise it is marked in flight and
    // carryOut runs the walk's first act.
    private suspend fun runConnectAI(
        command: Command.ConnectAI,
        redialOf: AiSession? = null,
        routingChanged: Boolean = false,
    ) {
        if (!walks) {
            Journal.say(
                "ValsaLiaTunnel",
                "connect AI refused: this build walks no AI table" + (if (fleet == null) " (no hands)" else ""),
            )
            failConnect("The server is unavailable. Pick another.", null, faces = FleetAiWalk.EndKind.Refused.word)
            return
        }
        val current = this.ai
        // The same walk already running, not a redial: the standing state answers this press.
        if (redialOf == null && current != null && !current.ended && sameWalk(current.country, command.country)) {
            Journal.say("ValsaLiaTunnel", "connect AI: the session of ${current.what} walks already; nothing to do")
            // The live session's state, else the node the session is moving to.
            val state = live?.let { liveState(it) } ?: current.moving?.let { movingState(current, it) }
            answerWith(state, current.press)
            return
        }
        // Anything else ends the old session first.
        if (current != null) {
            putDownAi(current, if (redialOf != null) "a redial" else "another walk pressed", "replaced")
        }
        val bypass = lanBypass()
        // Only a walk over a named country uses the user's transport slot; a walk over every
        // country uses Auto.
        val slot = if (command.country != null) transportChoice() else TransportChoice.Auto
        val transport = Roads.honoured(slot)
        val routing = readRouting("connect AI")
        // A person pressed it, rather than the system or an automatic start.
        val pressed = !command.systemStart && !command.automatic
        // Always-on carries over from the system start, the session up, or an interface left under
        // always-on.
        val alwaysBefore = command.systemStart || live?.alwaysOn == true || alwaysOnLeft()
        // The ASN is passed only for a pressed start; a start nobody pressed waits to hear the
        // operator itself.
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
        // A start nobody pressed lays an interface at once, so the VPN stands while the walk
        // waits.
        if (!session.pressed) holdTheStart(session)
        val announce = redialOf != null || !session.pressed
        // Sweep hands only count when fleet walking is on too.
        val hands = this.sweep?.takeIf { sweeps }
        if (hands != null) {
            // The session's own provider ask; its answers go to lookUpForTheSession.
            session.ask = ProviderAsk { asn, label, sweepHands -> lookUpForTheSession(session, asn, label, sweepHands) }
            watchTheRoad(session)
            if (!session.pressed || command.asn == null) {
                // No operator known yet: wait for it in the background and show the waiting state.
                session.walk.await(announce, !session.pressed)
                aiTape("fleet: ${session.line} waits for this network's operator")
                val wait =
                    scope.launch(CoroutineName("operator wait") + inherited(session), CoroutineStart.LAZY) {
                        waitForOperator(hands, this@TunnelController, session)
                    }
                // On completion the wait leaves aiJobs and the host hears it settled.
                wait.invokeOnCompletion {
                    synchronized(lock) { aiJobs.remove(wait) }
                    host.settled()
                }
                val ownJob = coroutineContext[Job]
                // Registered and started under lock, so submit either sees it in aiJobs or runs
                // after it is registered.
                synchronized(lock) {
                    aiJobs.add(wait)
                    session.operatorWait = wait
                    wait.start()
                    // A command cancelled while this ran marks the session called off.
                    if (ownJob != null && !ownJob.isActive) session.calledOff = true
                }
                // An interface left by an earlier session moves to this one, so the VPN stays up
                // while it waits.
                val left = rowLeft
                if (left != null) {
                    rowLeft = null
                    rowLeftProtected = false
                    session.held?.takeIf { it !== left }?.close()
                    session.held = left
                }
                writeNotes(session)
                // The waiting state goes out only when it differs from the last one.
                waitingState(session).takeIf { it != published }?.let { publish(it) }
                return
            }
        }
        // The in-flight flag is set under lock beside the called-off check, so submit either sees
        // this session in flight or has already called it off.
        val ownJob = coroutineContext[Job]
        val calledOff =
            synchronized(lock) {
                session.inFlight = true
                if (ownJob != null && !ownJob.isActive) session.calledOff = true
                session.calledOff
            }
        // Called off before its first act: the flag is cleared, a cancelled coroutine throws, and
        // otherwise nothing is done.
        if (calledOff) {
            session.inFlight = false
            coroutineContext.ensureActive()
            return
        }
        // open gives the walk's first act.
        carryOut(session, session.walk.open(announce))
    }

    /** Walk names compare without regard to case. */
    private fun sameWalk(a: String?, b: String?): Boolean =
        a?.uppercase() == b?.uppercase()

    // Dials the walking session again: a new session over the same country, keeping the request's
    // ASN or the walk's, with the old node first.
    private suspend fun redialAi(walking: AiSession, command: Command.Connect) {
        Journal.say(
            "ValsaLiaTunnel",
            "${label(command)}: the session of ${walking.what} is dialled again — its request, its node first" +
                (if (command.routingChanged) " (the routing mode changed)" else ""),
        )
        runConnectAI(
            Command.ConnectAI(
                walking.country,
                command.asn ?: walking.walk.asn,
                command.systemStart,
                command.automatic,
            ),
            walking,
            command.routingChanged,
        )
    }

    /**
     * Carries out the walk's acts one after another until one of them ends the turn; the session
     * counts as in flight for the whole time.
     */
    internal suspend fun carryOut(session: AiSession, first: FleetAiWalk.Act) {
        // Each pass writes the notes, then runs one act; Begin and Raise produce the next act, and
        // the others end the turn.
        session.inFlight = true
        try {
            var act = first
            while (true) {
                writeNotes(session)
                act = when (act) {
                    // Waiting or staying: nothing more to do this turn.
                    FleetAiWalk.Act.Wait, FleetAiWalk.Act.Stay -> return
                    FleetAiWalk.Act.AskAgain -> {
                        askTheOperatorAgain(session)
                        return
                    }
                    is FleetAiWalk.Act.End -> {
                        endAi(session, act, act.face)
                        return
                    }
                    is FleetAiWalk.Act.Begin -> {
                        // The node being moved to is shown as Connecting before its doors are
                        // asked.
                        session.moving = act.plan
                        movingState(session, act.plan).takeIf { it != published }?.let { publish(it) }
                        // The deadline is armed only until a row has stood; later moves run
                        // without one.
                        if (!session.stood) {
                            val name = AiHands(session).listed(act.plan.serverID)?.name
                                ?: "node ${act.plan.serverID}"
                            armTheDeadline(name, TunnelTarget.Fleet(act.plan.serverID))
                        }
                        // askTheDoors suspends; a session that was replaced meanwhile stops right
                        // after it.
                        val answer = askTheDoors(act.plan, act.keeping)
                        // Another session took over while the doors were asked.
                        if (ai !== session) return
                        // The answer steers the walk's next act.
                        session.walk.doorsAnswered(act.plan.serverID, answer)
                    }
                    is FleetAiWalk.Act.Raise -> {
                        // No longer moving: the node is raised now.
                        session.moving = null
                        // A null answer means the run ended during start; the turn ends.
                        val answer = raiseTheNode(session, act.node, act.plan) ?: return
                        // A fatal text, from a refused interface or consent, ends the session.
                        val fatal = session.fatal
                        if (fatal != null) {
                            failAi(session, fatal, TunnelPlan.placeOf(act.node))
                            return
                        }
                        // A row that stood marks the session as stood; a failed start takes down
                        // the engine the session left, keeping its interface.
                        if (answer is FleetDriver.StartAnswer.Stands) {
                            session.stood = true
                        } else {
                            releaseTheLeftEngine(session, "no row came up")
                        }
                        session.walk.raised(
                            act.node.id,
                            answer is FleetDriver.StartAnswer.Stands,
                            (answer as? FleetDriver.StartAnswer.Failed)?.why,
                        )
                    }
                }
            }
        } finally {
            session.inFlight = false
        }
    }

    // Asks the intent per family for the node about to be raised; keeping lets the gate dial
    // against a refusal. StaleList passes the whole node over (no family set); otherwise the
    // families to leave out return with the notes.
    private suspend fun askTheDoors(plan: FleetPlan, keeping: Boolean): FleetAiWalk.DoorsAnswer {
        val answers = coroutineScope { askTheDoorsAnswers(plan, this@TunnelController) }
        val leftOut = LinkedHashSet<String>()
        val notes = ArrayList<String>()
        for ((family, result) in answers) {
            when (ConnectIntentGate.verdict(result, keeping)) {
                ConnectIntentGate.Verdict.Proceed -> {
                    val failed = result.exceptionOrNull()?.let { " (the ask failed: ${intentWord(it)})" } ?: ""
                    notes.add("connect-intent ($family) by the extension: node ${plan.serverID} — dialling$failed")
                }
                ConnectIntentGate.Verdict.DialAgainstRefusal -> {
                    notes.add(
                        "connect-intent ($family) by the extension: node ${plan.serverID}" +
                            " is unavailable — the session is kept, dialled anyway",
                    )
                }
                ConnectIntentGate.Verdict.NodeUnavailable -> {
                    notes.add(
                        "connect-intent ($family) by the extension: node ${plan.serverID}" +
                            " is unavailable — its rows are left out",
                    )
                    leftOut.add(family)
                }
                ConnectIntentGate.Verdict.StaleList -> {
                    notes.add(
                        "connect-intent by the extension: node ${plan.serverID}" +
                            " is gone from this device's list — passed over",
                    )
                    return FleetAiWalk.DoorsAnswer(null, notes)
                }
            }
        }
        return FleetAiWalk.DoorsAnswer(leftOut, notes)
    }

    // Raises one AI node through a fresh FleetRun and walk; run.fatal is carried into the session.
    private suspend fun raiseTheNode(
        session: AiSession,
        node: Server,
        plan: FleetPlan,
    ): FleetDriver.StartAnswer? {
        // The split of the first row that can be prepared.
        var split: PlanSplit? = null
        // The split comes from the first row this device can prepare; it only decides whether the
        // walk is measured.
        for (row in plan.rows) {
            val prepared = TunnelPlan.prepareRow(
                node,
                row,
                sdkInt,
                session.lan,
                wgPrivateKey,
                routing = session.routing.asked,
                russian = session.routing.russian,
            )
            if (prepared is TunnelPlan.Ready) {
                split = prepared.plan.split
                break
            }
        }
        val (measured, measuredWhy) = measuredOf(plan, split)
        Journal.say(
            "ValsaLiaTunnel",
            "connect AI server=${node.id} ladder: " +
                plan.rows.joinToString(" → ") { it.toString() } +
                " families=" + plan.families.joinToString(","),
        )
        // The driver's reason: moving on after a row stood, a press, or a system start.
        val why = when {
            session.stood -> "moving on"
            !session.systemStart && !session.automatic -> "a press"
            else -> "raised by the system"
        }
        val origin = "connect AI"
        // The run carries the session's routing and is never a routing change; always-on carries
        // from the session or from the session up.
        val run = FleetRun(
            node.id,
            node,
            TunnelPlan.placeOf(node),
            node.name,
            Where(node.country ?: "", node.countryCode ?: ""),
            session.lan,
            session.routing,
            session.systemStart,
            false,
            session.alwaysBefore || live?.alwaysOn == true,
            origin,
            session,
        )
        val answer = walk(run, plan, why, measured, measuredWhy)
        run.fatal?.let { session.fatal = it }
        return answer
    }
    // Interfaces opened in the current AI work; cleared before and after it.
    private val opened = mutableListOf<TunnelFd>()

    // --- AI could-not-fix walk -------------------------------------------------------

    /**
     * A node failed while the AI is walking: schedule the walk's next move as AI work.
     */
    private fun aiNodeFailed(run: FleetRun, session: AiSession, face: String) {
        // Deferred to AI work under running, so the failure does not act inside the driver's own
        // call.
        aiLater(session) { aiMove(run, session, face) }
    }

    private suspend fun aiMove(run: FleetRun, session: AiSession, face: String) {
        // Only the run still current moves the walk; a later run has already replaced it
        // otherwise.
        if (fleetRun !== run) return // this run has already ended
        // keepTheSweep: the session keeps its sweep and gets the run's held interface.
        endRun(run, "the node failed", keepTheSweep = true)
        // A fatal text ends the session.
        run.fatal?.let { failAi(session, it, run.place); return }
        // Take the dead engine down first; its interface stays held by the session.
        releaseTheLeftEngine(session, "the node failed")
        // The walk decides the next act from the face.
        carryOut(session, session.walk.rowsFailed(face))
    }

    /**
     * Takes down the engine of the node the AI session [s] left, if the live tunnel belongs to
     * that session. The engine is stopped and the live mark cleared; a previously held interface
     * other than the live one is closed, and the live interface is then held by the session.
     */
    private fun releaseTheLeftEngine(s: AiSession, why: String) {
        // Only a live session belonging to a run of s; anything else stays untouched. Protection
        // is not given back, since the interface stays held.
        val l = live ?: return
        if (l.fleet?.ai !== s) return
        if (engine.stop() != null) Log.w("ValsaLiaTunnel", "fleet: the engine reported an error on stop")
        live = null
        // Close a superseded held interface; the live one is kept.
        val held = s.held
        // An older held interface is closed; the live one moves into held below.
        if (held != null && held !== l.fd) held.close()
        s.held = l.fd
        // leftSince lets the next node keep the session's start time.
        s.leftSince = l.since
        // A session left under always-on keeps always-on for what follows.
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
    internal fun aiLater(
        session: AiSession,
        dropped: () -> Unit = {},
        work: suspend () -> Unit,
    ) {
        // worked tells the completion handler whether the work ran, so dropped runs otherwise.
        val worked = AtomicBoolean(false)
        // Set under lock at registration; the job is lazy and started afterwards, so it never
        // reads born before it is set.
        var born = 0L
        val job: Job = scope.launch(inherited(session), CoroutineStart.LAZY) {
            running.withLock {
                // All three must hold: no command came in since registration, the session is still
                // the current one, and it has not ended.
                if (commandGen == born && ai === session && !session.ended) {
                    worked.set(true)
                    aiWork(session, work)
                }
            }
        }
        job.invokeOnCompletion {
            synchronized(lock) { aiJobs.remove(job) }
            // dropped runs for work skipped, cancelled before it began, or cancelled while waiting
            // on running.
            if (!worked.get()) dropped()
            host.settled()
        }
        synchronized(lock) {
            // A pending revoke cancels the job before it ever starts; its completion handler still
            // runs dropped.
            if (pendingRevoke?.isActive == true) {
                job.cancel() // a revoke is pending: this job must not run
                return
            }
            born = commandGen // taken under the lock, together with the registration
            aiJobs.add(job)
        }
        beforeAiStartForTest?.invoke() // test hook, run just before the job starts
        job.start()
    }

    /**
     * Runs the AI walk's work with the per-run flags reset. Cancellation is rethrown; any other
     * failure ends the walk, closes the row left, takes down a live engine and publishes an error.
     */
    private suspend fun aiWork(s: AiSession, work: suspend () -> Unit) {
        // Per-work flags are reset before the work runs.
        touched = false
        opened.clear()
        routingChange = false
        try {
            work()
        } catch (e: CancellationException) {
            // Cancellation passes through so the job ends as cancelled.
            throw e
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "fleet AI: the walk's work failed unexpectedly (${e.javaClass.name})")
            // Recovery: every step is wrapped, so one that throws does not stop the rest, and a
            // generic error is published last.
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

    /** An operator heard for a place, with its ASN and the ask it answered. */
    internal class OperatorHeard(
        val place: PublicPlace,
        val asn: Long,
        val ask: Long
    )

    /**
     * Asks off the tunnel who the provider is and, when the session's list needs it, the
     * provider's server list, then hands what was heard to the AI walk.
     */
    private suspend fun lookUpForTheSession(
            session: AiSession,
            number: Long,
            why: String,
            hands: SessionSweepHands,
    ) {
        /**
         * The session's ask may have been closed already; nothing is asked then.
         */
        val ask = session.ask ?: return
        // The door read before the ask, again after its answer.
        val doorHeard = doorOf(hands)
        /**
         * The lookup's start time, handed on to record how long the door took.
         */
        val bornLookup = clock()
        var whoamiDoor: CentralEndpoint.AnsweredDoor? = null
        val whoamiHeard: PublicPlace? = try {
            hands.whoami { door -> whoamiDoor = door }
        } catch (error: CancellationException) {
            // A cancellation of the call itself, while this coroutine still runs, counts as no
            // answer.
            if (!coroutineContext.isActive) throw error
            null
        } catch (error: Exception) {
            null
        }
        val doorAnswered = doorOf(hands)
        /**
         * A newer round or a closed ask: the answer is dropped.
         */
        if (!ask.stillWanted(number)) return
        if (whoamiHeard == null) {
            // Not one address spoke for the provider.
            sweepTape("provider: unknown — asked by the extension, $why; no address answered /api/whoami off-tunnel")
            val door = whoamiDoor
            // The follow-up runs as AI work, so it steps the walk under running and only while
            // this session is current.
            aiLater(session) { lookUpHeardProvider(ask, number, door, this, session, bornLookup) }
            return
        }
        val exitAsn = whoamiHeard.asn
        /**
         * The place keeps its operator details only when the phone's own door stood both before
         * and after the ask.
         */
        val sanitized = Companion.reportPlace(whoamiHeard, doorHeard, doorAnswered)
        val note = if (sanitized !== whoamiHeard) {
            " — through a front: its reports name no origin"
        } else ""
        sweepTape(
            "provider: ${exitAsn?.let { "AS$it" } ?: "AS?"} ${whoamiHeard.asName.orEmpty()} — asked by the extension, $why · door ${doorAnswered ?: "override"}$note",
        )
        val doorAsked = whoamiDoor
        /**
         * No ASN: no server list can be asked.
         */
        if (exitAsn == null) {
            // No AS, no server list.
            aiLater(session) { lookUpHeardProvider(ask, number, doorAsked, this, session, bornLookup) }
            return
        }
        var listDoor: CentralEndpoint.AnsweredDoor? = null
        val bornList = clock()
        val servers = hands.servers
        /**
         * The list is asked only when the call exists and the session's list needs the operator's
         * word for this ASN.
         */
        val listHeard: List<Server>? = if (
            // The operator's word is asked only when the session's list needs it for this AS.
            servers != null &&
                ProvenServers.needsTheOperatorsWord(sessionList(session), exitAsn)
        ) {
            val heard = try {
                servers { door -> listDoor = door }
            } catch (error: CancellationException) {
                if (!coroutineContext.isActive) throw error
                null
            } catch (error: Exception) {
                null
            }
            // Checked again after the list call.
            if (!ask.stillWanted(number)) return
            if (heard == null) {
                sweepTape(
                    "server list: unknown — asked by the extension for AS$exitAsn, no door answered off the tunnel",
                )
            }
            heard
        } else null
        /**
         * A door is passed on only with a list that was heard.
         */
        val doorAfterList = if (listHeard == null) {
            null // An unknown heard nothing; only a list can carry a door of its own.
        } else {
            listDoor
        }
        /**
         * The answers are handed to the walk as AI work under running.
         */
        aiLater(session) {
            lookUpAnswered(ask, number, doorAsked, doorAfterList, this, session, sanitized, exitAsn, listHeard, bornLookup, bornList)
        }
    }

    // Lands what the operator said: the carried list becomes the session's list, the heard place
    // is kept, the walk steps on, and a sweep still running hears it too.
    internal suspend fun operatorAnswered(
            session: AiSession,
            place: PublicPlace,
            asn: Long,
            servers: List<Server>?,
            ask: Long,
    ) {
        // The list lands in the session carrying the operator's word.
        servers?.let { landed ->
            val carried = ProvenServers.carryingTheOperatorsWord(sessionList(session), landed)
            // From now on sessionList answers with this list.
            session.list = carried
            aiTape(
                "server list: ${landed.size} nodes off the tunnel — asked by the extension for AS$asn · " +
                    ProvenServers.wordLine(landed, carried, session.choice, asn),
            )
        }
        // Kept so a sweep started later can be told, as long as the road has not moved since.
        session.heard = OperatorHeard(place, asn, ask)
        // Read before operatorCame, which may put the session down and clear its sweep; the
        // isStopped check then decides.
        val arm = session.sweeping
        operatorCame(session, asn, listLanded = servers != null)
        // A sweep still running hears the answer too.
        val sweeping = arm?.takeIf { !it.isStopped }
        if (sweeping != null) {
            try {
                sweeping.sweeper.providerAnswered(place, asn, ask)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e(
                    "ValsaLiaTunnel",
                    "carry: the sweep's provider answered failed unexpectedly (${error.javaClass.name})",
                )
            }
        }
    }

    internal suspend fun operatorUnknown(session: AiSession, ask: Long) {
        // A sweep still running hears that the provider stayed unknown.
        val sweeping = session.sweeping?.takeIf { !it.isStopped }
        if (sweeping != null) {
            try {
                sweeping.sweeper.providerFailed(ask)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e(
                    "ValsaLiaTunnel",
                    "carry: the sweep's provider failed failed unexpectedly (${error.javaClass.name})",
                )
            }
        }
        // Steps the walk with no ASN and no list.
        operatorCame(session, asn = null, listLanded = false)
    }

    /**
     * Steps the walk with what the operator came with and carries out what it decided.
     */
    internal suspend fun operatorCame(session: AiSession, asn: Long?, listLanded: Boolean) {
        // Everything the operator came with is here now — the short timer's job is done.
        if (session.walk.waiting) {
            // The background wait is cancelled only while the walk still waits.
            session.operatorWait?.cancel()
            session.operatorWait = null
        }
        // The walk's answer is carried out at once.
        val act = session.walk.operatorCame(asn, listLanded)
        writeNotes(session)
        carryOut(session, act)
    }

    /**
     * Hands the end of a fleet pass to the AI walk.
     */
    private fun aiPassEnded(session: AiSession, end: FleetSweepSchedule.PassEnd) {
        // Runs as AI work, so a pass that ends after the session changed does nothing.
        aiLater(session) {
            carryOut(session, session.walk.passEnded(end))
        }
    }

  /** Whether [rowLeft] was held under always-on. */
  private var rowLeftAlwaysOn: Boolean = false

  // Ends the session on an End act: puts it down, closes any row left, then settles what is shown.
  // Its own live session goes down with the error; a redial's session is dropped; a session
  // nothing watches is dropped; any other live session stands with kept as its notice; nothing up
  // shows the error.
  private fun endAi(session: AiSession, end: FleetAiWalk.Act.End, kept: String) {
    // The node the walk was on names the error's target, if any.
    val fleet = session.walk.here?.let { TunnelTarget.Fleet(it.id) }
    putDownAi(session, "the session ended \u2014 " + end.face, end.kind.word)
    // The interface left by the session's putDownAi is closed here too.
    closeRowLeft()
    val live = this.live
    if (live != null && live.fleet?.ai === session) {
      takeDown(live, "the AI walk ran out")
      publish(TunnelState.Error(end.face, fleet, clock(), null, end.kind.word))
      return
    }
    // A redial ends the session it dialled again; under a routing change the journal shows the
    // face alone.
    if (live != null && session.redial) {
      dropLive(
        live, end.face, fleet,
        why = if (!session.routingChanged) {
          "the AI redial ended on its face \u2014 the session it dialled again goes down"
        } else {
          null
        },
        outcome = end.kind.word,
      )
      return
    }
    if (live != null && orphaned(live)) {
      dropLive(
        live, end.face, fleet,
        why = "no walk watches the session up any more \u2014 it goes down, never Connected unwatched",
        outcome = end.kind.word,
      )
      return
    }
    if (live != null) {
      publish(liveState(live, kept))
      return
    }
    publish(TunnelState.Error(end.face, fleet, clock(), null, end.kind.word))
  }

  // Only an End act ends the session; any other act from failed does nothing here.
  private fun failAi(session: AiSession, fatal: String, place: String) {
    val end = session.walk.failed(fatal) as? FleetAiWalk.Act.End ?: return
    endAi(session, end, switchNotice(place))
  }

  /**
   * Holds the session while no operator answers: the operator is asked again on
   * a new road or once the growing pause runs out.
   */
  private fun askTheOperatorAgain(session: AiSession) {
    // Without sweep hands there is nothing to ask with.
    val sweep = this.sweep?.takeIf { sweeps } ?: return
    session.operatorWait?.cancel()
    session.operatorWait = null
    session.asksAgain += 1
    // Example: rounds 1, 2 and 3 give pauses of 5, 10 and 10 minutes.
    val pause = operatorRetryPause(session.asksAgain)
    aiTape(
      "fleet: ${session.line} heard no operator, and no table without one \u2014 the interface stays held; the operator is asked again on a new road or in ${pause.inWholeSeconds} s"
    )
    // The wait is registered like other AI jobs, so a new command cancels it.
    val wait = scope.launch(CoroutineName("operator asked again") + inherited(session), CoroutineStart.LAZY) {
      askTheOperatorAgainWait(sweep, pause, session)
    }
    wait.invokeOnCompletion {
      synchronized(lock) {
        aiJobs.remove(wait)
      }
      host.settled()
    }
    synchronized(lock) {
      aiJobs.add(wait)
      session.operatorWait = wait
      wait.start()
    }
    writeNotes(session)
    waitingState(session).takeIf { it != published }?.let { publish(it) }
  }

  // Order: the session stops being current, its walk, wait and ask stop, its run ends, its sweep
  // settles, the road watch is let go, its held interface becomes rowLeft, and a failing row of
  // its own is left with no engine.
  private fun putDownAi(session: AiSession, why: String, outcome: String) {
    // Cleared only when it still is the current session.
    if (ai === session) ai = null
    session.walk.stop()
    session.moving = null
    session.operatorWait?.cancel()
    session.operatorWait = null
    session.ask?.close()
    // endRun without keepTheSweep settles the run's sweep.
    fleetRun?.takeIf { it.ai === session }?.let { endRun(it, why) }
    session.sweeping?.let { sweeping ->
      session.sweeping = null
      // Settled with unwatch false; unwatchTheRoad(session) below lets the road watch go, handing
      // it to a run's own sweep if one is live.
      settleSweep(sweeping, session.walk.here?.id ?: 0L, why, false)
    }
    unwatchTheRoad(session)
    session.held?.let { held ->
      session.held = null
      // The held interface stays as rowLeft, with always-on from the session or the system.
      leaveTheHole(held, session.alwaysBefore || alwaysOnAnswer(), why)
    }
    // A live row of this session whose run is failing is left with no engine too.
    live?.takeIf { up ->
      val run = up.fleet
      run != null && run.ai === session && run.end.look() == FleetWalkEnd.Look.Failing
    }?.let { leaveTheRow(it, why) }
    writeNotes(session, outcome)
  }

  /** Keeps a session's held interface, with no engine, as [rowLeft]. */
  private fun leaveTheHole(hole: OnceFd, alwaysOn: Boolean, why: String) {
    // An older rowLeft is closed first, unless it is the same interface.
    rowLeft?.takeIf { it !== hole }?.close()
    rowLeft = hole
    rowLeftAlwaysOn = alwaysOn
    // The protection taken for this hole goes with it: closeRowLeft gives it back if nothing is
    // live then.
    rowLeftProtected = true
    Journal.say(
      "ValsaLiaTunnel",
      "fleet AI: the interface held with no engine stays until the command at hand has its own \u2014 $why",
    )
  }

  /**
   * For a start nobody pressed, lays the VPN's interface with no engine on the
   * waiting node's first row that prepares, or on a hole of no node's, and holds
   * it until the walk's first row is up.
   */
  private fun holdTheStart(session: AiSession) {
    // Nothing to do when any interface is already up or held.
    if (live != null || rowLeft != null || session.held != null) return
    if (fleetRun?.held != null) return
    val waiting = try {
      waitingNode(session)
    } catch (e: Exception) {
      Log.e(
        "ValsaLiaTunnel",
        "fleet AI: the node to hold the interface on could not be named (${e.javaClass.name})",
      )
      null
    }
    // The first row of the waiting node that prepares; refused asks for the plan without the list.
    val readyOf = { refused: Boolean ->
      waiting?.let { (server, fleetPlan) ->
        fleetPlan.rows.firstNotNullOfOrNull { row ->
          TunnelPlan.prepareRow(
            server, row, sdkInt, session.lan, wgPrivateKey,
            routing = session.routing.asked,
            russian = session.routing.russian,
            listRefused = refused || session.routing.listRefused,
          ) as? TunnelPlan.Ready
        }
      }
    }
    // A hole tied to no node, for when no node of the area has a plan.
    val holeOf = { refused: Boolean ->
      TunnelPlan.hole(
        sdkInt, session.lan, session.routing.asked, session.routing.russian,
        refused || session.routing.listRefused,
      )
    }
    val ready = readyOf(false)
    // With no node plan, the hole is tried.
    val plan = ready?.plan ?: holeOf(false)
    val what = if (ready != null) {
      "connect AI server=${ready.plan.serverID}"
    } else {
      "connect AI (no node of the area)"
    }
    if (plan == null) {
      Journal.say(
        "ValsaLiaTunnel",
        what + ": a start nobody pressed \u2014 no interface this device lays to hold until its first row",
      )
      return
    }
    // Protection is kept for the held interface; the failure path gives it back when nothing is
    // live.
    engine.protect()
    val fd = try {
      if (ready != null) {
        establishLaid(ready, { it.plan }, what) {
          readyOf(true)?.takeIf { it.family == ready.family }
        }.second
      } else {
        establishLaid(plan, { it }, what) { holeOf(true) }.second
      }
    } catch (e: Exception) {
      Journal.say(
        "ValsaLiaTunnel",
        what + ": establish() threw " + e.javaClass.name + " (the interface held from a start nobody pressed)",
      )
      null
    }
    if (fd == null) {
      // A live session needs protection; only with none is it given back.
      if (live == null) engine.unprotect()
      Journal.say(
        "ValsaLiaTunnel",
        what + ": no interface to hold from a start nobody pressed (no VPN consent, or the system refused it); the walk's own raise says why",
      )
      return
    }
    // Held by the session until walk hands it to the first run, or putDownAi leaves it as rowLeft.
    session.held = fd
    Journal.say(
      "ValsaLiaTunnel",
      what + ": a start nobody pressed \u2014 the VPN's interface held with no engine until its first row is up" +
        (if (ready == null) ", a hole of no node's" else ""),
    )
  }

  // True when an interface left behind was held under always-on.
  private fun alwaysOnLeft(): Boolean = rowLeft != null && rowLeftAlwaysOn

  // A failed read counts as off.
  private fun alwaysOnAnswer(): Boolean =
    try {
      alwaysOn() == true
    } catch (e: Exception) {
      Log.w("ValsaLiaTunnel", "the system's always-on could not be read (${e.javaClass.name})")
      false
    }

  /** Stops the engine of [up] but keeps its interface, with no engine, as [rowLeft]. */
  private fun leaveTheRow(up: Live, why: String) {
    // Stops the engine and gives protection back, but keeps the interface as rowLeft.
    if (engine.stop() != null) {
      Log.w("ValsaLiaTunnel", "fleet: the engine reported an error on stop")
    }
    if (live === up) live = null
    engine.unprotect()
    rowLeft?.takeIf { it !== up.fd }?.close()
    rowLeft = up.fd
    rowLeftAlwaysOn = up.alwaysOn
    // Protection was given back above, so closing this row later must not give it back again.
    rowLeftProtected = false
    Journal.say(
      "ValsaLiaTunnel",
      "fleet " + up.target.word +
        ": the AI walk had moved on from this node, every row of it silent \u2014 its session goes down, its interface held with no engine until the command at hand has its own \u2014 " +
        why + " engine=" + up.engine,
    )
  }

  /** Closes [rowLeft], if there is one; true when it closed one. */
  private fun closeRowLeft(): Boolean {
    // Closes rowLeft and gives protection back only when it was taken for this hole and nothing is
    // live.
    val rowLeft = this.rowLeft ?: return false
    this.rowLeft = null
    rowLeft.close()
    if (rowLeftProtected && live == null) engine.unprotect()
    rowLeftProtected = false
    rowLeftAlwaysOn = false
    Journal.say("ValsaLiaTunnel", "fleet AI: the interface of the node the walk had moved on from goes")
    return true
  }

  /** Writes the session's notes when they differ from the last ones written. */
  private fun writeNotes(session: AiSession, outcome: String? = null) {
    // Builds the notes from the session and its walk; an outcome is added when the session ends.
    val walk = session.walk
    val notes = FleetAiSessionNotes.of(
      session.number, session.request, session.country, walk.asn, walk.table,
      walk.walked.keys, walk.here?.id, walk.ended, outcome,
    )
    // Equal notes are not written again.
    if (notes == session.lastNotes) return
    session.lastNotes = notes
    try {
      // A failed write is logged; the walk goes on.
      aiNotes(notes)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Log.e("ValsaLiaTunnel", "fleet AI: the session's notes were not written (${e.javaClass.name})")
    }
  }

  // Connecting toward the node a move plans, showing row 1 of the plan's rows.
  private fun movingState(session: AiSession, plan: FleetPlan, notice: String? = null): TunnelState.Connecting {
    val server = servers(plan.serverID)
    val facts = plan.rows.firstOrNull()?.let { row ->
      FleetFacts(FleetSessionReport.Phase.Connecting, 1, plan.rows.size, row.protocolName, true)
    }
    val live = this.live
    return TunnelState.Connecting(
      TunnelTarget.Fleet(plan.serverID),
      server?.let { TunnelPlan.placeOf(it) } ?: "",
      server?.name ?: plan.node,
      session.since,
      if (live != null) live.alwaysOn else session.alwaysBefore,
      notice = notice,
      fleet = facts,
    )
  }

  // Connecting toward the node the waiting session shows, or toward no node when none can be
  // named.
  private fun waitingState(session: AiSession): TunnelState.Connecting {
    val live = this.live
    val alwaysOn = if (live != null) live.alwaysOn else session.alwaysBefore
    val waiting = try {
      waitingNode(session)
    } catch (e: Exception) {
      Log.e(
        "ValsaLiaTunnel",
        "fleet AI: the waiting session's node could not be named (${e.javaClass.name})",
      )
      null
    }
    val server = waiting?.first
    val plan = waiting?.second
    val row = plan?.rows?.firstOrNull()
    return if (server != null && plan != null && row != null) {
      TunnelState.Connecting(
        TunnelTarget.Fleet(server.id),
        TunnelPlan.placeOf(server),
        server.name,
        session.since,
        alwaysOn,
        fleet = FleetFacts(FleetSessionReport.Phase.Connecting, 1, plan.rows.size, row.protocolName, true),
      )
    } else {
      // Fleet(-1) with empty names: the walk has no node to show yet.
      TunnelState.Connecting(
        TunnelTarget.Fleet(-1L),
        "",
        "",
        session.since,
        alwaysOn,
        fleet = FleetFacts.AI_BEFORE_ITS_NODE,
      )
    }
  }

  /**
   * The node a waiting session shows: the session's kept pick, the live node or
   * the last working one, else the first node the session may walk; null when
   * that node has no plan with rows.
   */
  private fun waitingNode(session: AiSession): Pair<Server, FleetPlan>? {
    // Only nodes the table may walk for this routing and country.
    val walkable = sessionList(session).filter {
      FleetTable.walks(it, session.routing.asked, session.country)
    }
    val working = try {
      lastWorking()
    } catch (e: Exception) {
      null
    }
    // Example: keptFirst 9 is not walkable but the live node 4 is: node 4 is shown; with none of
    // the three walkable, the first walkable node is.
    val server = listOfNotNull(session.keptFirst, live?.serverID, working)
      .firstNotNullOfOrNull { id -> walkable.firstOrNull { it.id == id } }
      ?: walkable.firstOrNull()
      ?: return null
    // A plan without memory or ASN; a plan with no rows counts as none.
    val plan = FleetPlan.planned(server, session.choice, Roads.capabilities, null, null)
      .plan
      .getOrNull()
      ?.takeIf { it.rows.isNotEmpty() }
    return plan?.let { server to it }
  }

  // The state an AI session shows: its move when moving, else its run's word, else Connecting for
  // the run; null with no run.
  private fun aiWord(session: AiSession, notice: String?): TunnelState? {
    session.moving?.let { return movingState(session, it, notice) }
    val run = fleetRun?.takeIf { it.ai === session && !it.ended } ?: return null
    run.driver.word.value?.let { word ->
      fleetState(run, word, notice)?.let { return it }
    }
    return TunnelState.Connecting(
      run.target, run.place, run.name, run.since, run.alwaysBefore,
      notice = notice,
    )
  }

    // The sweep or AI session the host's road watch is currently held for.
    private var roadHolder: Any? = null

    // Set by sweepRoad when the road was lost; while true, the sweepers' ask callback asks
    // nothing.
    @Volatile
    private var sweepRoadGone = false

    // Starts or borrows a sweep for the run. A run under an AI session that already sweeps borrows
    // that sweep; otherwise new hands are made, the previous seam closed, a FleetCarrySweeper
    // started and the road watch taken.
    private fun startSweep(run: FleetRun) {
        if (!sweeps) return
        // run.ended is checked again after each step that may take time.
        val sweep = this.sweep ?: return
        if (run.ended) return

        // An AI session that already runs a sweep keeps it: the run only borrows it.
        val sweeping = run.ai?.sweeping
        // The session's sweep is told the session moved to this node and is shared by the run.
        if (sweeping != null) {
            if (sweeping.isStopped) return
            try {
                sweeping.sweeper.sessionMoved(run.serverID)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("ValsaLiaTunnel", "carry: the sweep's session moved failed unexpectedly (${e.javaClass.name})")
            }
            run.sweeping = sweeping
            if (run.ended) {
                // A run ended meanwhile stops the borrowed sweep.
                sweeping.stop("a stop was asked")
                return
            }
            Journal.say(
                "ValsaLiaTunnel",
                "fleet server=${run.serverID}: the AI session's sweep goes on under this node — spared from now"
            )
            return
        }

        // Hands that cannot be made leave the run without a sweep.
        val made: TunnelSweepSeam.Made? = try {
            sweep.made { line -> sweepTape(line) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "fleet server=${run.serverID}: the sweep's hands could not be made (${e.javaClass.name})")
            null
        }
        if (made == null) return

        // A run that ended while the hands were made closes them right away.
        if (run.ended) {
            try {
                made.close()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("ValsaLiaTunnel", "carry: the sweep's close failed unexpectedly (${e.javaClass.name})")
            }
            return
        }

        // The newest seam replaces and closes the one before.
        val previous = lastMade.getAndSet(made)
        if (previous != null) {
            try {
                previous.close()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("ValsaLiaTunnel", "carry: the sweep's close failed unexpectedly (${e.javaClass.name})")
            }
        }

        // Filled once the RunSweep exists; the run's own ask reads it through SweepOwner.
        val holder = AtomicReference<RunSweep?>(null)
        val session = run.ai
        // A run without an AI session asks the provider through its own seam.
        val ownAsk = if (session == null) {
            ProviderAsk { number, why, hands -> SweepOwner(holder, this).lookUpOwn(number, why, hands) }
        } else {
            null
        }

        // The sweeper's ask callback goes to the session's ask when there is a session, else to
        // the run's own ask, and asks at once (Duration.ZERO) unless the road is gone; a pass end
        // steps the AI walk.
        val started: RunSweep? = try {
            val sweeper = FleetCarrySweeper(
                made.store,
                made.hands,
                run.serverID,
                { line -> sweepTape(line) },
                made.networkType,
                { why ->
                    if (!sweepRoadGone) {
                        if (session != null) {
                            session.ask?.ask(why, Duration.ZERO)
                        } else {
                            ownAsk?.ask(why, Duration.ZERO)
                        }
                    }
                },
                { end -> if (session != null) aiPassEnded(session, end) },
                sweep.heard,
            )
            val runSweep = RunSweep(run.serverID, made, sweeper, ownAsk)
            holder.set(runSweep)
            runSweep.sweeper.start()
            runSweep
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "fleet server=${run.serverID}: the sweep did not start (${e.javaClass.name})")
            // A failed start stops any RunSweep already built.
            holder.get()?.stop("its start failed")
            sweepTape("carry: the sweep in the extension did not start (${e.javaClass.simpleName}) — the session goes on without it")
            null
        }
        if (started == null) return

        // The run and its session both point at the sweep.
        run.sweeping = started
        session?.sweeping = started
        if (run.ended) {
            started.stop("a stop was asked")
            return
        }
        // A sweep of its own watches the road; with a session, the session holds the watch unless
        // it already does.
        if (session == null) {
            watchTheRoad(started)
        } else if (roadHolder !== session) {
            watchTheRoad(session)
        }
        if (session != null) {
            // An operator heard before the road last moved is stale and not handed on.
            val heard = session.heard
            // Example: heard.ask 4 with roadAsk 5 means the operator was heard before the road
            // moved, so it is not handed on.
            if (heard != null && heard.ask >= session.roadAsk) {
                try {
                    started.sweeper.providerAnswered(heard.place, heard.asn, heard.ask)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("ValsaLiaTunnel", "carry: the sweep's provider answered failed unexpectedly (${e.javaClass.name})")
                }
            }
        }
        Journal.say(
            "ValsaLiaTunnel",
            "fleet server=${run.serverID}: the fleet's sweep is up under this session — this node spared"
        )
    }

    // Clears the run's sweep (and the session's, when it is the same one) before settling it.
    private fun endSweep(run: FleetRun, why: String) {
        val sweeping = run.sweeping ?: return
        run.sweeping = null
        val session = run.ai
        if (session != null && session.sweeping === sweeping) session.sweeping = null
        // Only a run with no AI session lets go of the road watch here; a session's watch is let
        // go by putDownAi.
        settleSweep(sweeping, run.serverID, why, run.ai == null)
    }

    // Stops the sweep and waits up to the settle limit for it to finish before going on.
    private fun settleSweep(s: RunSweep, node: Long, why: String, unwatch: Boolean = true) {
        // Stops, then blocks the calling thread for up to the settle limit while
        // SettleSweepSettled(settleLimit, s).settle() runs; anything but true in time counts as
        // unsettled.
        s.stop(why)
        // The sweep hands' limit, else 10 s.
        val settleLimit = if (sweep != null) sweep.settleLimit else SWEEP_SETTLE_LIMIT
        val settled = try {
            runBlocking {
                withTimeoutOrNull(settleLimit) {
                    SettleSweepSettled(settleLimit, s).settle() == true
                }
            } == true
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "fleet server=$node: the sweep's settle failed unexpectedly (${e.javaClass.name})")
            false
        }
        // Not settled in time: journaled, and the caller goes on.
        if (!settled) {
            sweepTape("carry: the sweep in the extension did not settle within $settleLimit — the stop is said all the same")
        }
        if (unwatch) unwatchTheRoad(s)
    }

    // The latest holder replaces any earlier one; the host is told a sweep session runs.
    private fun watchTheRoad(holder: Any) {
        roadHolder = holder
        host.sweepSession(true)
    }

    private fun unwatchTheRoad(holder: Any) {
        // Only the current holder can let go.
        if (roadHolder !== holder) return
        roadHolder = null
        // When an AI session lets go, a live run-owned sweep takes the road watch over.
        val run = fleetRun?.takeIf { holder is AiSession && it.ai == null && !it.ended }
        val next = run?.sweeping?.takeIf { !it.isStopped }
        if (next != null) {
            watchTheRoad(next)
            return
        }
        host.sweepSession(false)
    }

    // The current run's sweep, else the AI session's.
    private val sweepNow: RunSweep?
        get() = fleetRun?.sweeping ?: ai?.sweeping

    fun sweepRoad(seed: Boolean, lost: Boolean = false) {
        // A session that comes up without a road has nothing to ask about.
        if (seed && lost) return
        // While lost, the sweepers' ask callback asks nothing.
        sweepRoadGone = lost
        val why = if (seed) "the session came up" else "the road moved"

        // An AI session with an open ask handles the road itself.
        val session = this.ai?.takeIf { it.ask != null && !it.ended }
        if (session != null) {
            val ask = session.ask ?: return
            // retire cancels the running round and moves the number on; null means the ask is
            // closed.
            val roadAsk = ask.retire() ?: return
            // A seed only starts a round; a real move also tells the session and its sweep the new
            // round number.
            if (!seed) {
                session.roadAsk = roadAsk
                val sweeping = session.sweeping?.takeIf { !it.isStopped }
                if (sweeping != null) {
                    try {
                        sweeping.sweeper.roadMoved(roadAsk)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.e("ValsaLiaTunnel", "carry: the sweep's road moved failed unexpectedly (${e.javaClass.name})")
                    }
                }
            }
            // With a road, a round numbered with the retired value starts after the 6 s settle.
            if (!lost) ask.ask(why, PROVIDER_ASK_SETTLE, roadAsk)
            return
        }

        // Otherwise the run's own sweep; a sweep with no ask of its own retires to null and
        // nothing happens.
        val sweeping = sweepNow?.takeIf { !it.isStopped } ?: return
        val roadAsk = sweeping.retire() ?: return
        if (!seed) {
            try {
                sweeping.sweeper.roadMoved(roadAsk)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("ValsaLiaTunnel", "carry: the sweep's road moved failed unexpectedly (${e.javaClass.name})")
            }
        }
        if (!lost) sweeping.ask(why, PROVIDER_ASK_SETTLE, roadAsk)
    }

    // Answers exactly once, through answered: with the refresh's words, or with null when the job
    // ends without answering (cancelled or failed).
    fun carryRefresh(because: String, answer: (String?) -> Unit) {
        // The answer is given once: by the refresh, or with null when the job ends without one.
        val answered = AtomicBoolean(false)
        val once: (String?) -> Unit = { s ->
            if (answered.compareAndSet(false, true)) answer(s)
        }
        // Launched on the scope; once the scope is cancelled the job ends at once and the answer
        // is null.
        scope.launch(CoroutineName("carry refresh")) {
            once(sweepRefresh(because))
        }.invokeOnCompletion { once(null) }
    }

    // Hands a refresh to the current sweep; the journal line says what came of it.
    internal fun sweepRefresh(because: String): String? {
        val sweeping = sweepNow?.takeIf { !it.isStopped }
        var answer: String? = null
        if (sweeping != null) {
            try {
                answer = sweeping.sweeper.refresh(because)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("ValsaLiaTunnel", "carry: the sweep's Refresh failed unexpectedly (${e.javaClass.name})")
            }
        }
        Journal.say(
            "ValsaLiaTunnel",
            "carry: a Refresh handed over by the app ($because) — " +
                (answer ?: if (sweeping == null) "no sweep is up in the extension" else "the sweep did not answer")
        )
        return answer
    }

    /**
     * The provider lookup: asks whoami who the extension's asks exit through, tapes the
     * answer and hands it to the sweep. A sweep that is no longer wanted leaves silently.
     */
    internal suspend fun lookUp(
        sweep: RunSweep,
        number: Long,
        why: String,
        hands: SessionSweepHands,
    ) {
        // Like lookUpForTheSession, for a run's own sweep: the door is read before and after
        // whoami, and the answer goes straight to the sweeper.
        val doorBefore = doorOf(hands)
        val t0 = clock()
        var answered: CentralEndpoint.AnsweredDoor? = null
        val place = try {
            hands.whoami { answered = it }
        } catch (ce: CancellationException) {
            // Cancellation of the call while this coroutine is still active counts as no answer.
            if (currentCoroutineContext().isActive) null else throw ce
        } catch (_: Exception) {
            null
        }
        val doorAfter = doorOf(hands)
        // A newer round or a closed ask drops the answer.
        if (!sweep.stillWanted(number)) return
        if (place == null) {
            sweepTape("provider: unknown — asked by the extension, $why; no address answered /api/whoami off-tunnel")
            guardedSweep("provider failed") { sweep.sweeper.providerFailed(number) }
            return
        }
        // The door that answered the whoami, when it said which.
        answered?.let { sweep.heard(number, it, ExtensionDoorNote.Ask.Provider, t0) }
        // Without an ASN the sweeper hears a failure.
        val provider = place.asn
        // A place other than the looked-up one means the doors showed a front.
        val reported = reportPlace(place, doorBefore, doorAfter)
        // A place stripped to its IP shows the front note.
        val tw = if (reported !== place) " — through a front: its reports name no origin" else ""
        sweepTape("provider: ${provider?.let { "AS$it" } ?: "AS?"} ${place.asName ?: ""} — asked by the extension, $why · door ${doorAfter ?: "override"}$tw")
        if (provider == null) {
            guardedSweep("provider failed") { sweep.sweeper.providerFailed(number) }
            return
        }
        guardedSweep("provider answered") {
            sweep.sweeper.providerAnswered(reported, provider, number)
        }
    }

    // A tag that cannot be read is reported as unread.
    private fun doorOf(hands: SessionSweepHands): String? =
        try { hands.doorTag() } catch (_: Exception) { "unread" }

    /** Each sweep line goes to the fleet masked. Best-effort: a failure is only logged. */
    private fun sweepTape(line: String) {
        // Masks bare addresses before the line goes to the fleet tape.
        try { fleet?.say(masked(line, emptyList())) } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "carry: the tape failed unexpectedly (${e.javaClass.name})")
        }
    }

    /** Runs one sweep-side step; a failure other than cancellation is logged, not rethrown. */
    private inline fun guardedSweep(what: String, block: () -> Unit) {
        // Runs one sweeper call, logging any Exception other than cancellation.
        try {
            block()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "carry: the sweep's $what failed unexpectedly (${e.javaClass.name})")
        }
    }

    /**
     * Checks every condition a home-node connect needs — sign-in, a readable store, ownership,
     * a token, an unlocked node and this device's identity — and returns the resolve params or
     * the refusal. The identity bytes are wiped once the params are built.
     */
    private fun prepareHomeConnect(nodeID: String): HomePrep {
        // The checks run in order, and the first failing one decides the refusal and its word.
        if (!signedIn()) {
            return HomePrep.Refused("", "Sign in to connect to a home node.", null, "signed_out")
        }
        val store = homeStore()
            ?: return HomePrep.Refused("", "This device's home nodes could not be read. Try again.", null,
                "no_store")
        // An unreadable store refuses with the exception's class in the word.
        val snapshot = try {
            store.snapshot(false)
        } catch (e: Exception) {
            return HomePrep.Refused("", "This device's home nodes could not be read. Try again.", null,
                "store_unreadable:" + e.javaClass.simpleName)
        }
        // A node missing from the snapshot or not allowed by ownership refuses with ownership's
        // own text when it gives one.
        val node = snapshot.nodes.firstOrNull { it.id == nodeID }
        val ownership = HomeNodeOwnership.of(snapshot, nodeID, snapshot.account)
        if (node == null || !ownership.allowsConnect) {
            return HomePrep.Refused(node?.name ?: "",
                ownership.refusal ?: "This home node is no longer on this device.",
                null, "ownership:" + ownership.name)
        }
        // An empty token counts as none.
        val token = snapshot.tokens[nodeID]?.takeIf { it.isNotEmpty() }
            ?: return HomePrep.Refused(node.name, HomeOutcome.Local.text, HomeOutcome.Local, "no_token")
        if (node.locked) {
            return HomePrep.Refused(node.name, HomeOutcome.Locked.text, HomeOutcome.Locked, "locked")
        }
        if (!snapshot.hasIdentity) {
            return HomePrep.Refused(node.name,
                "This device has no key for home nodes yet. Add the node again on the Home nodes screen.",
                HomeOutcome.Local, "no_identity")
        }
        // The device's identity is read from the store.
        val identity = try {
            HomeIdentity.existing(store)
        } catch (e: Exception) {
            return HomePrep.Refused(node.name,
                "This device has no key for home nodes yet. Add the node again on the Home nodes screen.",
                HomeOutcome.Local, "identity:" + e.javaClass.simpleName)
        }
        // Any Exception while building the params refuses as identity_unparsed.
        try {
            return HomePrep.Ready(node.name, HomeResolveParams(store, token, HOME_STUN, identity))
        } catch (e: Exception) {
            return HomePrep.Refused(node.name,
                "This device has no key for home nodes yet. Add the node again on the Home nodes screen.",
                HomeOutcome.Local, "identity_unparsed")
        } finally {
            // The identity bytes are zeroed on every way out, ready or refused.
            identity.fill(0)
        }
    }

    // Connects to a home node: ends any AI walk, refuses without a bridge, answers a repeat or an
    // empty redial, publishes Connecting and arms the deadline, prepares, resolves the node's note
    // off thread, plans, then brings up or switches.
    private suspend fun runConnectHome(nodeID: String, systemStart: Boolean, redial: Boolean = false) {
        val target = TunnelTarget.Home(nodeID)
        val calls = home
        // Any AI walk ends first, even when the connect is refused next.
        ai?.let { putDownAi(it, "a home node", "replaced") }
        if (calls == null) {
            Log.i("ValsaLiaTunnel", "connect home=$nodeID refused: this build raises no home node (no bridge)")
            failConnect("Home nodes are not available in this version of the app.", target)
            return
        }
        val live = this.live
        // A redial needs a session up on this very node.
        if (redial && live?.target != target) {
            Log.i(
                "ValsaLiaTunnel",
                "redial home=$nodeID: " +
                    (if (live == null) "no tunnel is up" else "the tunnel is on ${live.target.word}") +
                    "; nothing to redial",
            )
            val state = if (live != null) {
                liveState(live)
            } else {
                (published as? TunnelState.Disconnected)?.copy(since = clock())
                    ?: TunnelState.Disconnected(since = clock())
            }
            publish(state)
            return
        }
        // Already connected means this node is up with a running device.
        if (!redial && live != null && live.target == target && live.home?.device != null) {
            Journal.say("ValsaLiaTunnel", "connect home=$nodeID: already connected; nothing to do")
            answerWith(connectedState(live), live = live)
            return
        }
        val started = SystemClock.elapsedRealtime()
        val prep = prepareHomeConnect(nodeID)
        // The prepared name serves as both place and name.
        publish(
            TunnelState.Connecting(
                target,
                prep.name,
                prep.name,
                clock(),
                systemStart || (live != null && live.alwaysOn) || alwaysOnLeft(),
            ),
        )
        // Armed even for a refusal just below; its error puts it down again.
        armTheDeadline(prep.name, target)

        if (prep is HomePrep.Refused) {
            Journal.say(
                "ValsaLiaTunnel",
                "connect home=$nodeID refused: ${prep.word}" + (prep.outcome?.let { " outcome=${it.rawValue}" } ?: ""),
            )
            failConnect(prep.text, target, prep.outcome?.rawValue)
            return
        }
        val ready = prep as HomePrep.Ready
        val params = ready.params
        val bypass = lanBypass()
        val routing = readRouting("connect home=$nodeID")

        // A resolve that answers after this call was abandoned is released by the bridge callback.
        val resolved = try {
            // A resolve that lands after this command was cancelled releases its session through
            // the abandoned path.
            offThread({ releaseQuietly(calls, it.getOrNull()) }, { calls.resolve(params) })
        } catch (e: CancellationException) {
            Log.i(
                "ValsaLiaTunnel",
                "connect home=$nodeID: superseded while reading the note; the bridge lets it go when it answers",
            )
            throw e
        }
        // The call failed or was rejected by the worker: reported as Local.
        val result = resolved.getOrElse { e ->
            Journal.say(
                "ValsaLiaTunnel",
                "connect home=$nodeID: the bridge did not answer the resolve (${e.javaClass.simpleName})",
            )
            failConnect(HomeOutcome.Local.text, target, HomeOutcome.Local.rawValue)
            return
        }
        if (!result.ok) {
            val outcome = resolveOutcome(result)
            Journal.say(
                "ValsaLiaTunnel",
                "connect home=$nodeID: the note was not read (stage=${result.stage?.rawValue} " +
                    "outcome=${outcome.rawValue} pending=${result.pending})",
            )
            // A failure on the road itself is told to the host too.
            if (onTheRoad(result.failure)) {
                host.unreachable(target)
            }
            failConnect(outcome.text, target, outcome.rawValue)
            return
        }
        if (params.relayOnly && !result.direct) {
            Journal.say("ValsaLiaTunnel", "connect home=$nodeID: relay forced by this device's setting")
        }
        val plan = when (
            val prepared = TunnelPlan.prepareHome(
                nodeID, ready.name, result, sdkInt, bypass, routing.asked, routing.russian,
            )
        ) {
            is TunnelPlan.HomeRefused -> {
                Journal.say(
                    "ValsaLiaTunnel",
                    "connect home=$nodeID: the note cannot be installed (${prepared.detail})",
                )
                // The resolved session is released, since no tunnel will use it.
                releaseQuietly(calls, result)
                failConnect(HomeOutcome.Local.text, target, HomeOutcome.Local.rawValue)
                return
            }
            is TunnelPlan.HomeReady -> prepared.plan
        }
        Journal.say(
            "ValsaLiaTunnel",
            "connect home=$nodeID plan: lan_bypass=${plan.lanBypass} routes add=${plan.routes.add.size} " +
                "exclude=${plan.routes.exclude.size} dns=${plan.dns.size} exit=${result.exit} " +
                "direct=${result.direct} awg=${result.awg} note_age_s=${result.noteAgeSeconds} engine=home",
        )
        logSplit("connect home=$nodeID", plan)
        // With nothing up a fresh bring-up, else a switch from the live session.
        if (live == null) {
            bringUpHome(calls, target, plan, result, started, systemStart, routing)
        } else {
            switchToHome(calls, live, target, plan, result, started, systemStart, routing)
        }
    }

    /** Rebuilds the whole home plan, or null when it can no longer be prepared. */
    private fun wholeHome(
        target: TunnelTarget.Home,
        plan: TunnelPlan,
        resolved: HomeResolveResult,
        routing: Routing,
    ): () -> TunnelPlan? = {
        (
            TunnelPlan.prepareHome(
                target.nodeID, plan.name, resolved, sdkInt, plan.lanBypass, routing.asked, routing.russian, true,
            ) as? TunnelPlan.HomeReady
            )?.plan
    }

    // Lays the home interface (without taking protection), ends any fleet run, and raises the home
    // link on it.
    private suspend fun bringUpHome(
        bridge: HomeCalls,
        target: TunnelTarget.Home,
        plan: TunnelPlan,
        resolved: HomeResolveResult,
        started: Long,
        systemStart: Boolean,
        routing: Routing,
    ) {
        touched = true
        val (laid, fd) = try {
            establishLaid(plan, { it }, "connect ${target.word}", wholeHome(target, plan, resolved, routing))
        } catch (e: Exception) {
            Journal.say("ValsaLiaTunnel", "connect ${target.word}: establish() threw ${e.javaClass.name}")
            // A fleet run ends whether establish threw or not.
            fleetRun?.let { endRun(it, "a home node was chosen") }
            releaseQuietly(bridge, resolved)
            failConnect("The system refused the tunnel settings.", target)
            return
        }
        fleetRun?.let { endRun(it, "a home node was chosen") }
        if (fd == null) {
            Journal.say("ValsaLiaTunnel", "connect ${target.word}: establish() returned null (no VPN consent)")
            releaseQuietly(bridge, resolved)
            failConnect("VPN permission is not granted. Allow ValsaLia to set up a VPN and try again.", target)
            return
        }
        // A plan laid in place of the asked one carries the refused routing.
        raiseHome(
            bridge, target, laid, resolved, fd, started, systemStart, false,
            if (laid !== plan) routing.refused() else routing,
        )
    }

    // The failure offThread gives abandoned when the worker reaches the job after its waiter gave
    // up, so the job never ran.
    private class NeverRan : CancellationException("cancelled before the home worker took it")

    // Moves a live session to a home node, following switchTo's engine order; a success takes the
    // old session fully down, gives up protection, and raises the home link on the new interface.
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
        /**
         * Only an xray engine counts as up for the stop-first order.
         */
        val engineWasUp = old.xray != null
        // A running engine is stopped before the new interface is laid; otherwise it is stopped once the new fd exists.
        if (engineWasUp && engine.stop() != null) {
            Log.w("ValsaLiaTunnel", "switch: the engine reported an error on stop")
        }
        var why = "returned null"
        val (laid, fd) =
            try {
                establishLaid(
                    plan,
                    { it },
                    "switch ${old.target.word}->${target.word}",
                    wholeHome(target, plan, resolved, routing),
                )
            } catch (e: Exception) {
                why = "threw ${e.javaClass.name}"
                plan to null
            }
        /**
         * No interface: the resolved session is released.
         */
        if (fd == null) {
            releaseQuietly(bridge, resolved)
            val refusal =
                if (why == "returned null") {
                    "VPN permission is not granted. Allow ValsaLia to set up a VPN and try again."
                } else {
                    "The system refused the tunnel settings."
                }
            // Under a routing change the old session cannot stay.
            if (routingChange) {
                Log.i("ValsaLiaTunnel", "switch ${old.target.word}->${target.word} failed: establish() $why")
                dropLive(old, refusal, target, xray == null)
                return
            }
            // The awg engine never stopped; keepOrDrop decides whether the old session stands.
            if (xray == null) {
                Log.i(
                    "ValsaLiaTunnel",
                    "switch ${old.target.word}->${target.word} failed: establish() $why; the old session never stopped",
                )
                keepOrDrop(old, switchNotice(plan.place), refusal, target)
                return
            }
            // The stopped xray engine is started again on the old fd; if that fails, the session
            // is lost and every run ends.
            if (engine.start(xray, old.fd) != null) {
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
                        text = "Could not switch servers, and the previous connection was lost.",
                        target = target,
                        since = clock(),
                        outcome = null,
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
         * Laid: the old session's run and the current run both end.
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
        /**
         * A home link runs without protection: it is given up before the link is raised.
         */
        engine.unprotect()
        Log.i(
            "ValsaLiaTunnel",
            "switch ${old.target.word}->${target.word}: the old session is down; punching on the new interface",
        )
        val alwaysOn = old.alwaysOn
        // A plan the system would not take as laid means the routing was refused.
        val nextRouting = if (laid === plan) routing else routing.refused()
        /**
         * Always-on carries over from the old session.
         */
        raiseHome(bridge, target, laid, resolved, fd, started, systemStart, alwaysOn, nextRouting)
    }

    // Turns the home link on over fd, adopts it into the engine, and only then makes it the live
    // session with a new home generation and starts its snapshots.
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
        // ownsFd true: a late answer after this command was cancelled closes the fd.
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
            if (onTheRoad(result.failure)) {
                host.unreachable(target)
            }
            failConnect(outcome.text, target, outcome.rawValue)
            return
        }
        // A non-null answer means the engine already runs another session: the device is discarded
        // and the connect fails.
        if (engine.adoptHome(
                result.handle,
                SessionPolicy.home(plan, resolved.endpoint, clock().toDouble() / 1000.0),
                SessionRoutes(plan.routes, plan.dns, plan.address),
            ) != null
        ) {
            Log.w("ValsaLiaTunnel", "connect ${target.word}: the device came up beside another engine — taken down")
            try {
                bridge.discard(result.handle)
            } catch (e: Exception) {
                Log.w("ValsaLiaTunnel", "recover: discard threw ${e.javaClass.name}")
            }
            fd.close()
            failConnect("The tunnel engine did not start.", target)
            return
        }
        // A new generation outdates any timer of an earlier home link.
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
        this.live = live
        // Starts the snapshot timer and tells the host a home session runs.
        startHomeSession(live)
        Journal.say(
            "ValsaLiaTunnel",
            "connected ${target.word} handle=${result.handle}" +
                " total_ms=${SystemClock.elapsedRealtime() - started} engine=home",
        )
        publish(connectedState(live))
        try {
            // The relay list is refreshed afterwards; a failure is only logged.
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
        // Lent while the bridge uses it: a close asked meanwhile waits until giveBack.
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
                // The bridge is asked to cancel the punch; the late answer still reaches the
                // abandoned path.
                cancelQuietly(bridge, session)
                throw e
            }
        // giveBack(false) closes only if a close was asked while lent.
        fd.giveBack(false)
        return turned
    }

    // Logs whether the punch was running; an Exception or LinkageError from the bridge is only
    // logged.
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
        // PENDING until the work stores its result; the waiter swaps in ABANDONED when it is
        // cancelled. Whoever loses the race hands the result to abandoned, so each result reaches
        // exactly one of the two.
        val slot = AtomicReference<Any?>(PENDING)
        val done = CompletableDeferred<Unit>()
        val job =
            Runnable {
                // The waiter already gave up before the work began: it never runs.
                if (slot.get() === ABANDONED) {
                    abandoned(Result.failure(NeverRan()))
                    return@Runnable
                }
                val outcome = runCatching(run)
                // The waiter gave up during the work: the result goes to abandoned.
                if (!slot.compareAndSet(PENDING, outcome)) {
                    abandoned(outcome)
                }
                done.complete(Unit)
            }
        try {
            // A worker that refuses the job (shut down) answers with that failure.
            homeWorker.execute(job)
        } catch (e: RejectedExecutionException) {
            return Result.failure(e)
        }
        try {
            done.await()
        } catch (e: CancellationException) {
            // A result that landed but was not yet taken goes to abandoned on the worker, or
            // inline when the worker refuses it.
            val settled = slot.getAndSet(ABANDONED)
            if (settled !== PENDING) {
                @Suppress("UNCHECKED_CAST")
                val late = settled as Result<T>
                try {
                    homeWorker.execute { abandoned(late) }
                } catch (rejected: RejectedExecutionException) {
                    abandoned(late)
                }
            }
            throw e
        }
        // Only the work's result can be here: the cancel path rethrew.
        @Suppress("UNCHECKED_CAST")
        return slot.get() as Result<T>
    }

    /** Backs off the home restarts. Every access is under [homeLock]. */
    private var restartClock = HomeRestartClock()

    // When the pending restart is due; null while none waits on the timer.
    private var restartDue: Instant? = null

    // Generations whose restart timer has fired and whose job has not yet ended.
    private val restartsOnTheirWay: MutableSet<Long> = mutableSetOf()

    /** Brings the home link of generation [gen] up again: resolves afresh, lays the
     *  interface again when the plan changes it, turns the link on and adopts it. */
    private suspend fun raiseAgain(gen: Long, why: String) {
        // Only for the current live home link of this generation; anything else returns untouched.
        val up = live ?: return
        val hs = up.home ?: return
        val home = home ?: return
        if (hs.gen != gen) return

        // The restart answers no press; its states carry NO_PRESS.
        up.press = null

        val readyFrom = SystemClock.elapsedRealtime()
        // The back-off clock is told a restart begins.
        synchronized(homeLock) { restartClock.restarting(instant()) }
        Journal.say("ValsaLiaTunnel", "home=${hs.nodeID}: $why — reading the note again and" +
            " punching from the address this road gives")
        touched = true

        // The old device is stopped before a new one is raised.
        if (hs.device != null) {
            // The old device is stopped before a new one is raised.
            if (engine.stop() != null) {
                Log.w("ValsaLiaTunnel", "home restart: the engine reported an error on stop")
            }
            hs.device = null
        }
        // downSince keeps the first time the link went down across failed restarts.
        if (hs.downSince == null) hs.downSince = clock()

        val prep = prepareHomeConnect(hs.nodeID)
        if (prep is HomePrep.Refused) {
            raiseFailed(up, prep.outcome ?: HomeOutcome.Local, prep.word)
            return
        }
        prep as HomePrep.Ready

        // The bridge, captured as non-null for the calls below.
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
        // A list refused earlier stays refused on restart.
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
        // A new interface is laid only when the plan changes it; otherwise the link reuses the
        // live fd.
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
            // The old fd closes only once a new one exists.
            up.fd.close()
            up.fd = fd
            newFd = true
        }
        hs.plan = plan
        hs.routing = routingKept

        // ownsFd false: the fd belongs to the live session, so a late answer does not close it.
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

        // Adopting can fail when another engine runs; the device is discarded and the restart
        // counts as failed.
        if (engine.adoptHome(connectResult.handle,
                SessionPolicy.home(plan, resolved.endpoint, clock() / 1_000.0),
                SessionRoutes(plan.routes, plan.dns, plan.address)) != null) {
            try {
                gone.discard(connectResult.handle)
            } catch (e: Exception) {
                Log.w("ValsaLiaTunnel", "recover: discard threw ${e.javaClass.name}")
            }
            raiseFailed(up, HomeOutcome.Local, "adopt")
            return
        }

        hs.device = connectResult.handle
        // A restart after failures is journaled as back.
        val wasFailing = hs.failing
        hs.failing = false
        hs.lastOutcome = null
        hs.downSince = null
        hs.facts = HomeSessionFacts(
            handshakeAt = connectResult.handshakeAt,
            exit = resolved.exit
        )
        // restarting and succeeded run under one hold of homeLock, so the back-off resets.
        synchronized(homeLock) {
            restartClock.restarting(instant())
            restartClock.succeeded()
        }
        Journal.say("ValsaLiaTunnel", "home=${hs.nodeID}: raised again handle=${connectResult.handle}" +
            " new_interface=$newFd total_ms=${SystemClock.elapsedRealtime() - readyFrom}")

        publish(connectedState(up))
        if (wasFailing) Journal.say("ValsaLiaTunnel", "home=${hs.nodeID}: back after a failed raise")
        try {
            gone.refreshRelayListBehind()
        } catch (e: Exception) {
            Log.w("ValsaLiaTunnel", "recover: relay list threw ${e.javaClass.name}")
        }
    }

    /** Marks the home link as failing, logs [word], schedules the next restart after
     *  the clock's back-off and republishes the link's state. */
    private fun raiseFailed(up: Live, outcome: HomeOutcome, word: String) {
        // Schedules the next restart after the back-off the clock gives, and shows the session as
        // it stands.
        val hs = up.home ?: return
        hs.failing = true
        hs.lastOutcome = outcome.rawValue
        val delay = synchronized(homeLock) { restartClock.failed() }
        Journal.say("ValsaLiaTunnel", "home=${hs.nodeID}: could not come back ($word," +
            " outcome=${outcome.rawValue}) — trying again in ${delay.inWholeSeconds} s")
        scheduleRestart(delay, hs.gen, "the last raise failed")
        publish(liveState(up))
    }

    /** Schedules a home restart when the device is down or a restart is owed for its
     *  generation, and no restart is already due, on its way or pending. */
    private fun resumeHomeIfStalled() {
        // restartOwed is taken and cleared under lock whether or not it is used.
        val owed = synchronized(lock) { restartOwed.also { restartOwed = null } }
        val up = live ?: return
        val hs = up.home ?: return
        val down = hs.device == null
        // Example: owed 3 and link gen 3 with its device up: a restart is due again; owed 2 with
        // gen 3 and the device up returns.
        if (!down && owed != hs.gen) return

        // Already waiting on its timer, or on its way, for this generation: nothing to add.
        val waiting = synchronized(homeLock) {
            homeGen == hs.gen && (restartDue != null || restartsOnTheirWay.isNotEmpty())
        }
        if (!waiting) {
            // A restart job still pending is enough too.
            val due = synchronized(lock) { restartJob?.pending() == true }
            if (!due) {
                // The clock's delay for a road change.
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
        // Runs on the home clock, outside running: it reads the snapshot, and a change of carrier
        // is applied by a job under running, which checks the generation again.
        val home = home
        val up = live
        val hs = up?.home?.takeIf { it.gen == gen }
        val device = hs?.device
        if (home != null && hs != null && device != null) {
            // A failed or not-ok snapshot reads as no carrier.
            val carried = try {
                home.snapshot(device)?.takeIf { it.ok }?.carriedBy
            } catch (e: Exception) {
                null
            }

            if (carried != null && carried != hs.facts.carriedBy) {
                scope.launch {
                    running.withLock {
                        val current = live
                        if (current != null) {
                            val currentHome = current.home
                            // Re-checked under running: the link may have changed since the
                            // snapshot.
                            if (currentHome != null && currentHome.gen == gen &&
                                currentHome.facts.carriedBy != carried) {
                                currentHome.facts = currentHome.facts.copy(carriedBy = carried)
                                Log.i("ValsaLiaTunnel", "home=${currentHome.nodeID}: carried by '$carried'")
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
                // The next tick is scheduled only while this generation is current.
                snapshotTimer = later(3_000L) { snapshotTick(gen) }
            }
        }
    }

    // -- The dispatcher and the states it publishes ------------------------------------------------

    /** Runs one command; [submit] hands each to it under [running], one at a time. */
    private suspend fun execute(command: Command) {
        // Runs one command under running on the scope; each branch reports through publish.
        when (command) {
            is Command.Connect -> {
                // routingChange is visible to the whole connect and reset in the finally.
                routingChange = command.routingChanged
                try {
                    val walking = ai
                    when (val target = command.target) {
                        is TunnelTarget.Home -> runConnectHome(target.nodeID, command.systemStart, command.redial)
                        is TunnelTarget.Fleet ->
                            if (walking != null && redialsWalk(command) != null) redialAi(walking, command)
                            else runConnect(target.id, command.redial, command.systemStart, command.automatic, command.asn)
                    }
                } finally {
                    routingChange = false
                }
                // Runs only when the connect returned normally; a cancelled or failed connect
                // skips it.
                resumeHomeIfStalled()
            }
            is Command.ConnectAI -> runConnectAI(command)
            is Command.Disconnect -> tearDown(command)
            is Command.MoveGaveUp -> {
                // A move under a live tunnel gives that tunnel back with the give-up's face.
                val up = live
                // Ends a walk that is not the live session's own.
                fleetRun?.takeIf { it !== up?.fleet }?.let { endRun(it, "the connect gave up") }
                if (up != null) publish(liveState(up, command.gaveUp.face), pressAgain(up))
                else publish(TunnelState.Error(command.gaveUp.face, command.gaveUp.target, clock(), null))
            }
            is Command.Refuse -> {
                // A live session stands with the refusal as its notice; otherwise the refusal is
                // published as an error.
                val up = live
                if (up != null) publish(liveState(up, command.text), pressAgain(up))
                else publish(TunnelState.Error(command.text, command.target, clock(), FleetAiWalk.EndKind.Refused.word))
            }
        }
    }

    /** The whole teardown: the deadline, the AI session, the fleet run, the held interfaces, the home link and the engine. */
    private fun tearDown(command: Command.Disconnect) {
        // The reason given, else revoked or a stop.
        val why = command.reason ?: if (command.revoke) "the VPN was revoked" else "a stop was asked"
        // The deadline goes first, so it cannot fire during the teardown.
        synchronized(lock) {
            deadline?.timer?.close()
            deadline = null
        }
        // Order: the AI session, the fleet run, the row left, then the live session; an interface
        // the AI session leaves as rowLeft is closed right after.
        ai?.let { putDownAi(it, why, "stopped") }
        fleetRun?.let { endRun(it, why) }
        closeRowLeft()
        live?.let { up ->
            if (up.home != null) endHomeSession()
            if (engine.stop() != null) Log.w("ValsaLiaTunnel", "disconnect: the engine reported an error on stop")
            up.fd.close()
            live = null
            engine.unprotect()
            Journal.say("ValsaLiaTunnel", "disconnect ${up.target.word}: the session goes down — $why engine=${up.engine}")
        }
        val gaveUp = command.gaveUp
        // A give-up ends as an Error with the GaveUp word, marked held when the stop holds;
        // otherwise Disconnected.
        publish(
            if (gaveUp != null) TunnelState.Error(gaveUp.face, gaveUp.target, clock(), FleetAiWalk.EndKind.GaveUp.word, held = command.holds)
            else TunnelState.Disconnected(command.reason, clock()),
        )
    }

    /** The command's name in the log. */
    private fun label(command: Command): String = when (command) {
        is Command.Connect -> "connect ${command.target.word}"
        is Command.ConnectAI -> "connect AI" + (command.country?.let { " country=$it" } ?: "")
        is Command.Disconnect -> "disconnect"
        is Command.MoveGaveUp -> "give up ${command.gaveUp.target?.word ?: ""}".trimEnd()
        is Command.Refuse -> "refuse"
    }

    /**
     * Tells the host of [state] under the current command's generation, answering [press]. A
     * connect that reached its end, up or failed, puts down the deadline armed for its press.
     */
    private fun publish(state: TunnelState, press: Long = pressing.get()?.token ?: NO_PRESS) {
        // A non-Connecting state ends the deadline armed for the current press.
        if (state !is TunnelState.Connecting) putTheDeadlineDown(pressing.get())
        synchronized(lock) { published = state }
        // Stamped with the coroutine's lineage, else the current generation.
        host.publish(state, lineage.get() ?: commandGen, press)
    }

    /** The press a state of [up] said again answers: the one that brought it up. */
    private fun pressAgain(up: Live): Long = up.press?.token ?: NO_PRESS

    /** The state of a live session, with [notice] to surface. */
    private fun liveState(up: Live, notice: String? = null): TunnelState = connectedState(up, notice)

    // waitingForNetwork comes from networkGone; the split supplies the effective routing and its
    // prefix count.
    private fun connectedState(up: Live, notice: String? = null): TunnelState.Connected = TunnelState.Connected(
        target = up.target,
        place = up.place,
        name = up.name,
        since = up.since,
        notice = notice,
        alwaysOn = up.alwaysOn,
        country = up.country,
        countryCode = up.countryCode,
        home = up.home?.facts,
        engine = up.engine,
        road = up.road,
        russianRouting = up.split.effective,
        russianPrefixCount = up.split.applied.size,
        splitInertReason = up.split.inertReason,
        lockdown = up.lockdown,
        waitingForNetwork = networkGone,
    )

    /** A press that found its work already standing: it joins that work's [press] and is answered with [state] (or the last one). */
    private fun answerWith(state: TunnelState?, press: Press? = null, live: Live? = null) {
        // A press found its work standing: the work's press and the live session's press take the
        // new token, so later states answer it.
        val now = pressing.get()
        if (now != null && now.token != NO_PRESS) {
            press?.token = now.token
            live?.press = now
        }
        // No state given and nothing published yet: nothing to retell.
        val said = state ?: published ?: return
        host.retell(said, lineage.get() ?: commandGen, now?.token ?: NO_PRESS)
    }

    /** A press joined to queued work: the state standing now answers it at once. */
    private fun answerTheJoin(press: Press) {
        // Retold under the current generation with the joined press's token.
        val said = published ?: return
        host.retell(said, commandGen, press.token)
    }

    // -- Failures -------------------------------------------------------------------------------

    private fun failConnect(text: String, serverID: Long?, faces: String? = null) =
        failConnect(text, serverID?.let { TunnelTarget.Fleet(it) }, faces)

    /** A connect that failed before a session stood: its error is published. */
    private fun failConnect(text: String, target: TunnelTarget?, outcome: String? = null) =
        publish(TunnelState.Error(text, target, clock(), outcome))

    /**
     * Takes [up] down and publishes [text] as the error of [target]. [keepsOldDevice]: the old
     * engine still runs on the session and is stopped here; [why] goes to the journal.
     */
    private fun dropLive(
        up: Live,
        text: String,
        target: TunnelTarget?,
        keepsOldDevice: Boolean = false,
        why: String? = null,
        outcome: String? = null,
    ) {
        // keepsOldDevice: the old engine is still running on this session and is stopped here.
        if (keepsOldDevice && engine.stop() != null) Log.w("ValsaLiaTunnel", "drop: the engine reported an error on stop")
        if (up.home != null) endHomeSession()
        up.fleet?.let { endRun(it, why ?: "the session was dropped") }
        up.fd.close()
        if (live === up) live = null
        engine.unprotect()
        Journal.say("ValsaLiaTunnel", "${up.target.word}: the session goes down — ${why ?: text}")
        publish(TunnelState.Error(text, target, clock(), outcome))
    }

    /** After a failed switch: the old session stays with [notice] unless nothing watches it any more. */
    private fun keepOrDrop(old: Live, notice: String, refusal: String, target: TunnelTarget?) {
        // Example: a failed switch from a session whose run ended and no AI walk: dropped with the
        // refusal; otherwise it stands with the notice.
        if (orphaned(old)) dropLive(old, refusal, target, true, "the switch failed and no walk watches the old session")
        else publish(liveState(old, notice), pressAgain(old))
    }

    /** A fleet session whose run no longer watches it, with no AI session walking on. */
    private fun orphaned(up: Live): Boolean {
        // ai?.ended != false is true when there is no session or it ended. Example: a run ended
        // with no AI session: orphaned; the same run under a walking session: not.
        val run = up.fleet ?: return false
        return (run.ended || fleetRun !== run) && ai?.ended != false
    }

    /** The end word of an opening refused before any row: nothing proven where no provider is known is that network's unknown. */
    private fun openingKind(refusal: ConnectRefusal?, asn: Long?): String = when {
        // No refusal object: Failed. NothingProvenHere with no ASN: NetworkUnknown. Anything else:
        // Refused.
        refusal == null -> FleetAiWalk.EndKind.Failed.word
        refusal == ConnectRefusal.NothingProvenHere && asn == null -> FleetAiWalk.EndKind.NetworkUnknown.word
        else -> FleetAiWalk.EndKind.Refused.word
    }

    /** Asks the engine for the interface of [plan]; the host hears the address asked and whether it stood. */
    private fun establish(plan: TunnelPlan): OnceFd? {
        // The host hears the address asked and then whether establish stood.
        val told = host.interfaceAsked(plan.address)
        val fd = try {
            engine.establish(plan)
        } catch (e: RuntimeException) {
            told(false)
            throw e
        }
        told(true)
        // The fd is wrapped so it closes at most once.
        return OnceFd(fd)
    }

    // -- The home link's session ------------------------------------------------------------------

    private fun nextHomeGen(): Long = synchronized(homeLock) { ++homeGen }

    /** The home link of [live] is up: the host watches its road and the snapshots begin. */
    private fun startHomeSession(live: Live) {
        // Only for a home session.
        val hs = live.home ?: return
        host.homeSession(true)
        synchronized(homeLock) {
            snapshotTimer?.close()
            snapshotTimer = later(3_000L) { snapshotTick(hs.gen) }
        }
    }

    /** The home link ends: its timers stop, and a new generation outdates whatever of them is left. */
    private fun endHomeSession() {
        // homeGen moves on so a timer already firing finds itself outdated.
        synchronized(homeLock) {
            homeGen++
            restartTimer?.close()
            restartTimer = null
            snapshotTimer?.close()
            snapshotTimer = null
            restartDue = null
        }
        host.homeSession(false)
    }

    /**
     * Raises the home link of generation [gen] again after [delay]: the timer records the restart
     * as on its way, then a job under [running] runs [raiseAgain]. A newer generation drops it.
     */
    private fun scheduleRestart(delay: Duration, gen: Long, why: String) {
        // A generation no longer current schedules nothing.
        synchronized(homeLock) {
            if (homeGen != gen) return
            restartTimer?.close()
            // restartDue records the due time for resumeHomeIfStalled.
            restartDue = instant().plusMillis(delay.inWholeMilliseconds)
            restartTimer = later(delay.inWholeMilliseconds) {
                synchronized(homeLock) {
                    // Fires for an outdated generation: nothing.
                    if (homeGen != gen) return@later
                    restartDue = null
                    restartsOnTheirWay += gen
                }
                beforeRestartRecordedForTest?.invoke()
                val begun = AtomicBoolean(false)
                // Recorded as restartJob under lock, so submit can see whether it began.
                val job = synchronized(lock) {
                    scope.launch(start = CoroutineStart.LAZY) {
                        beforeRestartStartForTest?.invoke()
                        running.withLock {
                            begun.set(true)
                            raiseAgain(gen, why)
                        }
                    }.also {
                        restartJob = it
                        restartJobBegun = begun
                        restartJobGen = gen
                    }
                }
                // The generation stays on its way until the job ends.
                job.invokeOnCompletion {
                    synchronized(homeLock) { restartsOnTheirWay -= gen }
                    host.settled()
                }
                afterRestartRecordedForTest?.invoke()
                job.start()
            }
        }
    }

    // Releases the resolved session, if it has a non-empty one.
    private fun releaseQuietly(calls: HomeCalls, result: HomeResolveResult?) {
        result?.session?.takeIf { it.isNotEmpty() }?.let { releaseQuietly(calls, it) }
    }

    /** Releases a resolved home [session]; a failure is only logged. */
    private fun releaseQuietly(bridge: HomeCalls, session: String) {
        try {
            bridge.release(session)
        } catch (e: Exception) {
            Log.w("ValsaLiaTunnel", "home: the release threw ${e.javaClass.name}")
        }
    }

    /** The AI walk's hands: its tape, its list and its table. */
    private inner class AiHands(private val session: AiSession) : FleetAiWalk.Hands {
        /**
         * The walk's tape lines go to aiTape.
         */
        override fun say(line: String) = aiTape(line)

        /** The list speaks for [asn] when its recommendations name that operator. */
        override fun listSpeaks(asn: Long?): Boolean = asn != null && listsOperator(sessionList(session)) == asn

        /**
         * Looked up in the session's list.
         */
        override fun listed(id: Long): Server? = sessionList(session).firstOrNull { it.id == id }

        override fun buildTheTable(asn: Long?, transport: TransportChoice): FleetTable = buildAiTable(session, asn, transport)
    }

    /** One AI-driven walk over a country (or over all of them when no country is given). */
    internal inner class AiSession(
        val country: String?,
        asn: Long?,
        val systemStart: Boolean,
        val automatic: Boolean,
        var alwaysBefore: Boolean,
        val lan: Boolean,
        val routing: Routing,
        transport: TransportChoice,
        val redial: Boolean = false,
        val routingChanged: Boolean = false,
        val keptFirst: Long? = null
    ) {
        /**
         * The clock reading at creation numbers the session in its notes.
         */
        val number: Long = clock()
        /**
         * The press that opened the session.
         */
        val press: Press? = pressing.get()
        val since: Long = clock()
        /**
         * The walk gets the ASN (null for starts nobody pressed) and the transport; its hands read
         * this session's list.
         */
        val walk: FleetAiWalk = FleetAiWalk(country, routing.asked, asn, transport, AiHands(this))
        /**
         * Every session writes request 1 in its notes and line.
         */
        val request: Long = 1L

        val choice: TransportChoice
            get() = walk.transport

        /**
         * The start time of the session a node left, so the next node keeps it.
         */
        var leftSince: Long? = null

        /** True when a person started this session rather than the system or an automatic trigger. */
        val pressed: Boolean
            get() = !systemStart && !automatic

        /**
         * The session's provider ask; closed by putDownAi.
         */
        @Volatile var ask: ProviderAsk? = null
        @Volatile var heard: OperatorHeard? = null
        /**
         * The round number of the last road move; an operator heard before it is stale.
         */
        @Volatile var roadAsk: Long = 0L
        @Volatile var list: List<Server>? = null
        /**
         * The background wait for the operator, or its retry.
         */
        var operatorWait: Job? = null
        var asksAgain: Int = 0
        var fatal: String? = null
        /**
         * True while carryOut works; submit marks an in-flight session called off.
         */
        @Volatile var inFlight: Boolean = false
        @Volatile var calledOff: Boolean = false
        @Volatile var sweeping: RunSweep? = null
        /**
         * An interface the session holds with no engine between nodes.
         */
        @Volatile var held: OnceFd? = null
        /**
         * The plan the session is moving to while its doors are asked.
         */
        var moving: FleetPlan? = null
        /**
         * True once any row stood; later moves arm no deadline.
         */
        var stood: Boolean = false
        var lastNotes: FleetAiSessionNotes? = null

        /**
         * Ended with its walk.
         */
        val ended: Boolean
            get() = walk.ended

        /**
         * Names the walk for the journal.
         */
        val what: String
            get() = country?.let { "the walk over $it" } ?: "AI"

        /**
         * The tape's header for the session.
         */
        val line: String
            get() = "request $request \u00b7 $what \u00b7 ${choice.rawValue}" +
                (if (redial) " \u00b7 a redial" else "")
    }

    /** One request to drive the tunnel forward. */
    private sealed class Command {
        /** Connect to a picked server [target]. [pressed]/[holdGeneration] flag a hold-gesture
         *  press; [asn] optionally narrows the server. */
        data class Connect(
            val target: TunnelTarget,
            val redial: Boolean = false,
            val systemStart: Boolean = false,
            val routingChanged: Boolean = false,
            val automatic: Boolean = false,
            val asn: Long? = null,
            // Hold gesture: see [ConnectAI.pressed].
            val pressed: Boolean = false,
            val holdGeneration: Long = 0,
        ) : Command()
        /**
         * AI connect: an exit in [country] (null = any), optionally narrowed by [asn].
         * [pressed]/[holdGeneration] flag a hold-gesture press.
         */
        data class ConnectAI(
            val country: String?,
            val asn: Long?,
            val systemStart: Boolean = false,
            val automatic: Boolean = false,
            val fromTile: Boolean = false,
            val pressed: Boolean = false,
            val holdGeneration: Long = 0,
        ) : Command()
        /** Tear down. [holds] asks to keep the blocker up across the gap; [gaveUp], if set, is the
         *  gave-up state to move to once the teardown lands. */
        data class Disconnect(
            val reason: String?,
            val revoke: Boolean = false,
            val holds: Boolean = false,
            val gaveUp: GaveUp? = null,
        ) : Command()
        /** A parked gave-up: the face shown and the server to switch to afterwards. */
        data class GaveUp(val face: String, val target: TunnelTarget?)
        /** Re-point an existing gave-up halt at a newly picked [gaveUp]. */
        data class MoveGaveUp(val gaveUp: GaveUp) : Command()
        /** A refusal toast. [target] is the picked server to restore in place after; null = just
         *  the toast. */
        data class Refuse(val text: String, val target: TunnelTarget?) : Command()
    }

    // One armed connect deadline: its id, the job and press it watches, the face and target of its
    // give-up, its timer, and whether giving up keeps the live session.
    private class Deadline(
        val id: Long,
        val work: Job?,
        val press: Press?,
        val face: String,
        val target: TunnelTarget?,
        val timer: AutoCloseable,
        val keeps: Boolean,
    )

    /** One fleet run, born with its own [driver], [job] and [end]. */
    internal inner class FleetRun(
        val serverID: Long,
        val server: Server,
        val place: String,
        val name: String,
        val where: Where,
        val lan: Boolean,
        var routing: Routing,
        val systemStart: Boolean,
        val routingChanged: Boolean,
        /** Did a tunnel stand before this run began? */
        val alwaysBefore: Boolean,
        /** The tunnel word the run is reconnecting to. */
        val word: String,
        /** The AI session opened for this run, if any. */
        val ai: AiSession? = null,
    ) {
        /** The refusal terminal, if any. */
        var fatal: String? = null

        /**
         * An interface the run holds with no engine.
         */
        @Volatile var held: OnceFd? = null

        /**
         * Set by walk before the driver starts.
         */
        var plan: FleetPlan? = null

        /**
         * The row whose engine is up; read by bind.
         */
        @Volatile var rowUp: FleetAttemptTable.Row? = null

        /** The sweep currently running for this run, or null. */
        @Volatile var sweeping: RunSweep? = null

        /**
         * Taken from the command that built the run.
         */
        val press = pressing.get()

        /** A child of the controller's [scope] job; a failure inside it does not cancel its siblings. */
        val job: Job = SupervisorJob(scope.coroutineContext[Job])

        /**
         * The driver runs on the controller's scope under the run's job, with the run's press
         * bound, so its coroutines end with the run.
         */
        val driver: FleetDriver = FleetDriver(RunHands(this), roads, scope.coroutineContext + job +
            pressing.asContextElement(press))

        /**
         * The run's end: putDown, fail and look.
         */
        val end = FleetWalkEnd()

        /** When the run was born. */
        val since: Long = clock()

        /**
         * Read from the end's look.
         */
        val ended: Boolean get() = end.look().ended

        val owesItsFace: Boolean get() = owesItsFace(end.look())

        /** A failing run still owes its face while it holds the controller's [fleetRun] slot. */
        fun owesItsFace(look: FleetWalkEnd.Look): Boolean =
            look == FleetWalkEnd.Look.Failing && fleetRun === this

        /**
         * A run owns its word while not ended, or while it fails and still holds the slot.
         */
        val ownsTheWord: Boolean get() = end.look().let { !it.ended || owesItsFace(it) }

        val target: TunnelTarget get() = TunnelTarget.Fleet(serverID)

        override fun toString(): String = "FleetRun(server=$serverID, end=${end.look()})"
    }


    /**
     * The bound hand a fleet run reads the witness and the volume through.
     * A failing call is logged and taped, then answered as silence;
     * cancellation still passes through.
     */
    private inner class GuardedBound(
        private val run: FleetRun,
        private val inner: FleetDriver.Bound,
    ) : FleetDriver.Bound {
        /**
         * A failing witness is answered as silence (null), after logging and taping.
         */
        override suspend fun witness(): FleetWatch.Finding.Witness? = try {
            inner.witness()
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "fleet server=${run.serverID}: the witness hand " +
                "failed unexpectedly (${e.javaClass.name})")
            tape(run, "watch: the witness could not be asked " +
                "(${e.javaClass.simpleName}) \u2014 silence")
            null
        }

        /**
         * A failing volume read answers zero.
         */
        override suspend fun volume(url: HttpUrl, wanted: Int): FleetDriver.Volume = try {
            inner.volume(url, wanted)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            Log.e("ValsaLiaTunnel", "fleet server=${run.serverID}: the volume hand " +
                "failed unexpectedly (${e.javaClass.name})")
            tape(run, "watch: the volume could not be pulled " +
                "(${e.javaClass.simpleName}) \u2014 silence")
            FleetDriver.Volume(0L, 0L)
        }
    }

    /** The state of a live home session. */
    internal class HomeLive(
        val nodeID: String,
        var plan: TunnelPlan,
        @Volatile var device: Int?,
        var facts: HomeSessionFacts,
        val gen: Long,
        var routing: Routing = Routing.EVERYTHING,
    ) {
        /**
         * Set by a failed restart and cleared when one succeeds.
         */
        var failing: Boolean = false
        var lastOutcome: String? = null
        var downSince: Long? = null
    }

    /** The outcome of preparing a home connection: ready to resolve, or refused. */
    private sealed class HomePrep {
        abstract val name: String

        class Ready(
            override val name: String,
            val params: HomeResolveParams,
        ) : HomePrep() {
            override fun toString(): String = "Ready(name=$name, params=$params)"
        }

        class Refused(
            override val name: String,
            val text: String,
            val outcome: HomeOutcome?,
            val word: String,
        ) : HomePrep()
    }

    /** A live tunnel: its target, socket and the context it was brought up with. */
    internal class Live(
        val target: TunnelTarget,
        val place: String,
        val name: String,
        val since: Long,
        var fd: OnceFd,
        val xray: TunnelPlan.Engine.Xray?,
        var alwaysOn: Boolean = false,
        val country: String = "",
        val countryCode: String = "",
        val home: HomeLive? = null,
        val road: String? = null,
        var lockdown: Boolean = false,
        val split: PlanSplit = PlanSplit.everything,
        val fleet: FleetRun? = null,
        var press: Press?,
    ) {
        val serverID: Long?
            get() = target.serverID

        val engine: String
            get() = when {
                home != null -> "home"
                xray != null -> "xray"
                else -> "awg"
            }

        override fun toString(): String = "Live(${target.word}, engine=$engine)"
    }

    /**
     * Closes the wrapped descriptor at most once. While the descriptor is lent out,
     * a close request is remembered and carried out when it is given back.
     */
    internal class OnceFd(private val inner: TunnelFd) : TunnelFd {
        private var closeAsked = false
        private var closed = false
        private var lent = false

        override val fd: Int
            get() = inner.fd

        override fun close() {
            synchronized(this) {
                if (closed) return
                if (lent) {
                    closeAsked = true
                    return
                }
                closed = true
            }
            inner.close()
        }

        fun lend() {
            synchronized(this) {
                lent = true
            }
        }

        fun giveBack(closeNow: Boolean) {
            synchronized(this) {
                lent = false
                if (!closeNow && !closeAsked) return
                if (closed) return
                closed = true
            }
            inner.close()
        }
    }

    /**
     * The newest ask that is still open; only it may write to the door log.
     * Guarded by [doorLock].
     */
    private var doorAsk: ProviderAsk? = null

    /** One lock for the door log and the asks that write to it. */
    private val doorLock = Any()

    /**
     * One question put to the provider. Asks stack: a newer ask takes over the door log, and
     * closing it hands the log back to the newest earlier ask that is still open.
     */
    internal inner class ProviderAsk(
        /** Runs with the ask's number, the reason it was asked and the sweep hands. */
        val answered: suspend (question: Long, offered: String, budget: SessionSweepHands) -> Unit
    ) {
        /** Numbers each round, so late answers can tell whether they still belong to one. */
        private var askNumber: Long = 0L

        /** The running round, if any. */
        private var askTask: Job? = null

        /** Guards [askNumber], [askTask] and [askOpen]; held only for bookkeeping. */
        private val askLock = Any()

        /** Cleared by [close]; once false nothing of this ask may run or write. */
        private var askOpen = true

        /** The ask that held the door log before this one. */
        private var before: ProviderAsk? = null

        // Registers this ask as the door log's owner and clears the log.
        init {
            synchronized(doorLock) {
                before = openAsk(doorAsk)
                doorAsk = this@ProviderAsk
                sweep?.doors?.clear()
            }
        }
        val isOpen: Boolean get() = synchronized(askLock) { askOpen }

        /** Follows the chain back to the first ask that is still open. */
        private fun openAsk(from: ProviderAsk?): ProviderAsk? {
            var ask = from
            while (ask != null && !ask.isOpen) ask = ask.before
            return ask
        }

        /**
         * Starts a round after [settle], replacing any running one. With [numbered] set, the
         * round only runs if that is still the current number.
         */
        fun ask(why: String, settle: Duration, numbered: Long? = null) {
            val budget = sweep ?: return
            val next: Job?
            synchronized(askLock) {
                if (!askOpen) return
                // A numbered ask only repeats the current round
                if (numbered != null && numbered != askNumber) return
                if (numbered == null) askNumber += 1
                val asking = askNumber
                next = askTask
                askTask =
                    scope.launch(Dispatchers.IO + CoroutineName("provider ask") + inherited()) {
                        delay(settle)
                        if (stillWanted(asking)) answered(asking, why, budget)
                    }
            }
            next?.cancel()
        }

        /** Cancels the running round and moves the number on; null once closed. */
        fun retire(): Long? {
            val next: Job?
            val retired: Long
            synchronized(askLock) {
                if (!askOpen) return null
                askNumber += 1
                retired = askNumber
                next = askTask
                askTask = null
            }
            next?.cancel()
            return retired
        }

        /** Whether round [number] is still current and the calling coroutine still active. */
        suspend fun stillWanted(number: Long): Boolean {
            return isCurrent(number) && coroutineContext.isActive
        }

        /** Records an answered door, if this ask still owns the log and round [number] is current. */
        fun heard(
            number: Long,
            door: CentralEndpoint.AnsweredDoor,
            ask: ExtensionDoorNote.Ask,
            since: Long
        ) {
            val hands = sweep ?: return
            val doors = hands.doors ?: return
            synchronized(doorLock) {
                // The ownership check and the write stay under one lock.
                if (doorAsk !== this@ProviderAsk || !isCurrent(number)) return
                val now = clock()
                doors.write(
                    // Elapsed time in seconds.
                    ExtensionDoorNote(
                        door.host,
                        door.port,
                        door.network,
                        ask,
                        (now - since).toDouble() / 1000.0,
                        Instant.ofEpochMilli(now)
                    )
                )
            }
        }

        fun isCurrent(number: Long): Boolean = synchronized(askLock) { askOpen && askNumber == number }

        fun close() {
            val next: Job?
            synchronized(askLock) {
                askOpen = false
                next = askTask
                askTask = null
            }
            next?.cancel()
            synchronized(doorLock) {
                // Hand the log back to the newest earlier ask that is still open.
                val fallback = openAsk(before)
                before = null
                if (doorAsk === this@ProviderAsk) {
                    doorAsk = fallback
                    sweep?.doors?.clear()
                }
            }
        }
    }

    /** The Russian routing asked for, the list it routes, and whether that list was refused. */
    internal class Routing(val asked: RussianRouting, val russian: List<String>, val listRefused: Boolean = false) {
        override fun toString(): String = "Routing(asked=${asked.rawValue}, listed=${russian.size}, refused=$listRefused)"

        /** The same ask with its list dropped and marked refused. */
        fun refused(): Routing = Routing(asked, emptyList(), listRefused = true)

        companion object {
            /** Everything routed, with no list. */
            val EVERYTHING = Routing(RussianRouting.Everything, emptyList())
        }
    }

    /**
     * The walk hands of one fleet run: every hand works on this run only. A throw
     * from a hand is logged and answered with a safe fallback instead of escaping.
     */
    internal inner class RunHands(val run: FleetRun) : FleetDriver.Hands {

        /** The platform-held walk hands; their absence is a wiring fault. */
        private val process: FleetHands
            get() = fleet ?: throw IllegalStateException("a fleet walk with no hands")

        override fun say(line: String) = tape(run, line)

        override suspend fun raise(row: FleetAttemptTable.Row): String? = try {
            underRunning { raiseRow(run, row) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e(
                "ValsaLiaTunnel",
                "fleet server=${run.serverID}: the raise hand failed unexpectedly (${e.javaClass.name})",
            )
            "the raise failed unexpectedly (${e.javaClass.simpleName})"
        }

        override suspend fun renewPort(why: FleetSession.PortRenewal) {
            try {
                underRunning { renewRowPort(run, why) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                android.util.Log.e(
                    "ValsaLiaTunnel",
                    "fleet server=${run.serverID}: the new port hand failed unexpectedly (${e.javaClass.name})",
                )
                tape(run, "${why.prefix}: the port could not be renewed")
            }
        }

        override fun fail(face: String) {
            run.end.fail()
            val session = run.ai
            // With no AI session, the fleet fails on its own coroutine in the inherited context, as
            // walk() fails it on a failed start, so fail itself never suspends.
            if (session != null) aiNodeFailed(run, session, face) else scope.launch(inherited()) {
                underRunning { if (fleetRun === run) failFleet(run, face) }
            }
        }

        /** This run's window; a silenced node or a failed bind gives the silent one. */
        override fun bind(): FleetDriver.Bound? = try {
            if (nodeSilent(run.serverID)) {
                tape(run, "watch: the debug lever keeps node ${run.serverID} silent")
                SilentBound
            } else run.rowUp?.let { process.bind(it) }?.let { GuardedBound(run, it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e(
                "ValsaLiaTunnel",
                "fleet server=${run.serverID}: the bind hand failed unexpectedly (${e.javaClass.name})",
            )
            tape(run, "watch: the watch could not be bound (${e.javaClass.simpleName}) — silence")
            SilentBound
        }

        override fun clock(): Instant = try {
            process.clock()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e(
                "ValsaLiaTunnel",
                "fleet server=${run.serverID}: the clock hand failed unexpectedly (${e.javaClass.name})",
            )
            Instant.now()
        }

        /** On a failed sleep, still waits the full duration. */
        override suspend fun sleep(duration: Duration) = try {
            process.sleep(duration)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e(
                "ValsaLiaTunnel",
                "fleet server=${run.serverID}: the sleep hand failed unexpectedly (${e.javaClass.name})",
            )
            delay(duration)
        }

        override fun carried(serverID: Long) = workedOn(serverID)

        override suspend fun offTunnelAnswers(): FleetDriver.OffTunnelAnswer? = try {
            process.offTunnelAnswers()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e(
                "ValsaLiaTunnel",
                "fleet server=${run.serverID}: the off-tunnel ask hand failed unexpectedly (${e.javaClass.name})",
            )
            null
        }
    }

    /**
     * A carried node's sweep together with its own off-tunnel ask. Every ask method
     * does nothing (or answers null/false) when there is no ask.
     */
    internal inner class RunSweep(
        val node: Long,
        val made: TunnelSweepSeam.Made,
        val sweeper: FleetCarrySweeper,
        /** The ask on the carry's sweep, or `null` off the wire. */
        private val ownAsk: ProviderAsk?,
    ) {
        /** Set once by [stop]. */
        private val stopped = java.util.concurrent.atomic.AtomicBoolean(false)

        /** Teardown already ran. */
        val isStopped: Boolean get() = stopped.get()

        /** Relay a port request to the carried node. */
        fun ask(why: String, settle: Duration, numbered: Long? = null) {
            ownAsk?.ask(why, settle, numbered)
        }

        /** Retires our relay; null off the wire. */
        fun retire(): Long? = ownAsk?.retire()

        /** Is our relay still open? */
        suspend fun stillWanted(number: Long): Boolean = ownAsk?.stillWanted(number) ?: false

        /** A door came up while a relay was open: pass it on to the ask. */
        fun heard(
            number: Long,
            door: CentralEndpoint.AnsweredDoor,
            ask: ExtensionDoorNote.Ask,
            since: Long,
        ) {
            ownAsk?.heard(number, door, ask, since)
        }

        /** Retire this carried node; false if it was stopped already. */
        fun stop(why: String): Boolean {
            if (!stopped.compareAndSet(false, true)) return false
            // Our relay closes with our sweep.
            ownAsk?.close()
            // A failed stop must not escape to the caller.
            try {
                sweeper.stop(why)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                android.util.Log.e(
                    "ValsaLiaTunnel",
                    "carry: the sweep's stop failed unexpectedly (${e.javaClass.name})",
                )
            }
            return true
        }
    }

    /** A bound that reads no volume and no witness, and never throws. */
    private object SilentBound : FleetDriver.Bound {
        override suspend fun volume(url: HttpUrl, wanted: Int): FleetDriver.Volume =
            FleetDriver.Volume(0L, 0L)

        override suspend fun witness(): FleetWatch.Finding.Witness? = null
    }


    internal data class Where(val country: String, val countryCode: String)

    companion object {
        private const val NO_PRESS = 0L

        // Markers for offThread's hand-off slot: no result yet, and the waiter gone.
        private val PENDING = Any()
        private val ABANDONED = Any()

        private val IPV4_WORD = Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")
        private val IPV6_BRACKETED = Regex("\\[[0-9A-Za-z:.%]*:[0-9A-Za-z:.%]*\\]")

        /** Interval between engine samples. */
        val SAMPLE_EVERY: Duration = 1.seconds

        val SWEEP_SETTLE_LIMIT: Duration = 10.seconds

        val PROVIDER_ASK_SETTLE: Duration = 6.seconds

        val AI_OPERATOR_WAIT: Duration = 30.minutes

        /** First operator retry pause; later rounds double it up to [AI_OPERATOR_RETRY_MAX]. */
        val AI_OPERATOR_RETRY: Duration = 5.minutes
        val AI_OPERATOR_RETRY_MAX: Duration = 10.minutes

        private val EIGHT_HEX = Regex("[0-9a-fA-F]{8}")

        /** The road reading used when none exists: one that is up, validated and carries the internet. */
        internal val NOMINAL_ROAD = TunnelRoadReading.Under(
            validated = true,
            vpn = false,
            internet = true,
            wired = false,
            wifi = false,
            cellular = false,
            table = InterfaceTable(emptyList()),
        )

        /** Exact error texts and the status word each one reports. */
        private val errorWords: Map<String, String> by lazy {
            mapOf(
                "no verb question named" to "no_verb_named",
                "no active tunnel" to "no_active_tunnel",
                "API Gateway connect beta still waiting" to "beta_bootstrapping",
                "API Gateway connect beta rejected" to "beta_bridge_rejected",
                "API Gateway connect beta answer was malformed" to "beta_reply_malformed",
                "no API Gateway beta bridge address recorded" to "beta_no_bridge",
                "type a verb before Enter, or a connection ticket (prase_v2|…)" to "not_a_verb",
            )
        }

        val HOME_STUN: List<String> = emptyList()

        /** The one ASN that every asn-based recommendation names, or null when they differ or none do. */
        internal fun listsOperator(list: List<Server>): Long? =
            list.mapNotNull { it.recommendation?.takeIf { rec -> rec.basis == "asn" }?.asn }
                .distinct().singleOrNull()

        /** An engine build is reported raw only when it is eight hex digits. */
        fun versionWord(version: String): String =
            if (EIGHT_HEX.matches(version)) version else "not_8_hex"

        /** The status report's `state:` line for a tunnel state. */
        fun stateLine(state: TunnelState): String =
            when (state) {
                is TunnelState.Disconnected ->
                    "state: disconnected" +
                        (state.reason?.let { " — $it" }.orEmpty())
                is TunnelState.Connecting ->
                    "state: connecting ${state.target.word}" +
                        (state.outcome?.let { " outcome=$it" }.orEmpty())
                is TunnelState.Connected ->
                    "state: connected ${state.target.word}" +
                        (state.engine?.let { " engine=$it" }.orEmpty()) +
                        (state.road?.let { " road=$it" }.orEmpty()) +
                        nodeWords(state.name, state.country)
                is TunnelState.Error ->
                    "state: error ${state.target?.word ?: "nothing named"}" +
                        (state.outcome?.let { " outcome=$it" }.orEmpty()) +
                        " — ${errorWord(state.text)}"
            }

        /** The node's non-blank name and country as one ` — ` segment joined by `", "`,
         *  or nothing when both are blank. */
        private fun nodeWords(name: String, country: String): String {
            val present = listOf(name, country).filter { it.isNotBlank() }
            return if (present.isEmpty()) "" else " — ${present.joinToString(", ")}"
        }

        /** The status word for an error's text; the not-answering phrase is matched by its ending,
         *  any other unlisted text is reported as not recorded. */
        fun errorWord(text: String): String =
            errorWords[text]
                ?: if (text.endsWith(" is not answering. Pick another node.")) {
                    "not_answering"
                } else {
                    "words_not_recorded"
                }

        /** Hides the given endpoints (longest first), then bare IPv4 and bracketed IPv6 addresses. */
        internal fun masked(line: String, endpoints: List<String>): String {
            var result = line
            for (endpoint in endpoints.filter { it.isNotEmpty() }.distinct()
                .sortedByDescending { it.length }) {
                result = result.replace(endpoint, "<endpoint>")
            }
            result = result.replace(IPV4_WORD, "<ip>")
            result = result.replace(IPV6_BRACKETED, "[<ip6>]")
            return result
        }

        /** The operator retry pause for a round: doubled each round after the first, capped at [AI_OPERATOR_RETRY_MAX]. */
        internal fun operatorRetryPause(round: Int): Duration {
            var wait = AI_OPERATOR_RETRY
            repeat(round.coerceAtLeast(1) - 1) {
                wait = minOf(wait * 2, AI_OPERATOR_RETRY_MAX)
            }
            return wait
        }

        /**
         * The place to report: kept whole only when the phone's own door stood both [before] and
         * [after]; otherwise only its IP is reported.
         */
        internal fun reportPlace(
            place: PublicPlace,
            before: String?,
            after: String?,
        ): PublicPlace {
            val phonesOwnAddressReadAndStillThere =
                before.phonesDoor() && after.phonesDoor()
            if (phonesOwnAddressReadAndStillThere) return place
            return PublicPlace(place.ip, null, null, null)
        }

        /** No landing tag, or `"direct"`, means the phone's own address. */
        private fun String?.phonesDoor(): Boolean =
            this == null || this == "direct"

        /** Whether a home failure happened on the road itself. */
        fun onTheRoad(failure: HomeFailure?): Boolean = when (failure) {
            null -> false
            HomeFailure.Unreachable, HomeFailure.PunchFailed, HomeFailure.RelayFailed,
            HomeFailure.AddressMoved -> true
            HomeFailure.WaitingForApproval, HomeFailure.Locked, HomeFailure.Local,
            HomeFailure.Simulator -> false
        }

        /** Maps a home resolution to a [HomeOutcome]. */
        fun resolveOutcome(resolved: HomeResolveResult): HomeOutcome = when {
            resolved.direct && (resolved.stage == HomeStage.Approval || resolved.pending) ->
                HomeOutcome.WaitingForApproval
            resolved.failure == HomeFailure.Locked -> HomeOutcome.Locked
            resolved.failure == HomeFailure.Local -> HomeOutcome.Local
            else -> HomeOutcome.Unreachable
        }

        /** Maps a failed connect to a [HomeOutcome]. */
        fun turnOnOutcome(result: HomeConnectResult): HomeOutcome = when (result.failure) {
            HomeFailure.PunchFailed -> HomeOutcome.PunchFailed
            HomeFailure.RelayFailed -> HomeOutcome.RelayFailed
            HomeFailure.AddressMoved -> HomeOutcome.AddressMoved
            HomeFailure.WaitingForApproval -> HomeOutcome.WaitingForApproval
            HomeFailure.Locked -> HomeOutcome.Locked
            HomeFailure.Local -> HomeOutcome.Local
            else -> HomeOutcome.Unreachable
        }

        /** The operator-facing words for an engine start refusal. */
        fun startRefusal(err: String): String =
            if (err == "the API Gateway door did not open") {
                "The API Gateway door did not open. Try again, or set Transport to All."
            } else {
                "The tunnel engine did not start."
            }

        /** The notice for a server switch that did not take while the tunnel stayed up. */
        fun switchNotice(place: String): String =
            if (place.isEmpty()) {
                "Could not switch servers; still connected here."
            } else {
                "Could not switch to $place; still connected here."
            }

        /** One word naming the class of an intent failure, never its message. */
        fun intentWord(e: Throwable): String = when (e) {
            is CentralUnreachable -> "central_unreachable"
            is CentralClientError.Transport -> "transport"
            is CentralClientError.Server -> "server_${e.statusCode}"
            is CentralClientError.Decoding -> "decoding"
            is CentralClientError.Unauthorized -> "unauthorized"
            is CentralClientError.Cancelled -> "cancelled"
            else -> "other"
        }
    }
}
