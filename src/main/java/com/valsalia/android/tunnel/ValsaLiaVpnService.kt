package com.valsalia.android.tunnel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import android.os.SystemClock
import com.valsalia.android.App
import com.valsalia.android.R
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.journal.Journal
import com.valsalia.android.servers.PingFile
import com.valsalia.android.store.CarryMemoryStore
import com.valsalia.android.store.HoldQueue
import com.valsalia.android.store.HomeNodeStore
import com.valsalia.android.surfaces.SessionSurfaces
import com.valsalia.core.config.SplitRoutesStore
import com.valsalia.core.logic.RecordingRoads
import com.valsalia.core.models.RecordingJournal
import com.valsalia.core.storage.RecordingStore
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * The VPN service in the `:tunnel` process: it builds the one [TunnelController], joins it to
 * Android (the interface, the foreground notice, the networks) and to the Go core, takes the
 * commands [TunnelCommands] writes, and serves the app's bound clients over [TunnelMessenger].
 */
class ValsaLiaVpnService : VpnService(), TunnelHost {
    private val main = Handler(Looper.getMainLooper())
    private val app: App get() = application as App
    private val work = Executors.newSingleThreadExecutor { r -> Thread(r, "zr-tunnel-service").also { it.isDaemon = true } }
    private val go by lazy { GoCoreCalls(this) { Runtime.getRuntime().maxMemory() } }
    private lateinit var wired: WiredEngines<Network>
    private lateinit var traffic: TrafficDeskHost
    private lateinit var measure: MeasureDeskHost
    private val recordings: RecordingQueue by lazy { RecordingQueue.thread() }
    internal lateinit var controller: TunnelController
    private lateinit var writes: StateWrites
    private val subscribers = CopyOnWriteArrayList<Messenger>()
    private val seq = AtomicLong()
    private val channel by lazy { noticeChannelMade() }
    private val retry = AutoStartRetry(
        watchNetwork = AutoRetryWatcher(this), schedule = ::schedule, dialHome = AutoRedial(this),
        held = { rules.heldForARetry() },
    )
    private val ends = SessionEnds(afterEnd = { AutoConnect.afterEnd(it, networkPresent) })
    private val onDemand by lazy {
        OnDemandWatch(
            watchNetwork = WatchRoadRef(this), schedule = ::schedule, dial = DialOnDemandRef(this),
            rule = OnDemandRuleRef(this), start = OnDemandStartRef(this), alwaysOn = AlwaysOnNowRef(this),
        )
    }
    // The watch job stays armed while a tunnel is claimed, so a death the system does not answer brings it back.
    private val follows by lazy { WatchFollows(arm = { TunnelWatch.arm(this) }, disarm = { TunnelWatch.disarm(this) }, schedule = ::schedule) }
    private val redraws by lazy {
        NoticeRedraws(
            ask = AskHostRef(traffic), main = { main.post(it) }, after = { r, ms -> main.postDelayed(r, ms) },
            cancel = main::removeCallbacks,
            draw = { up, counters -> if (foreground) getSystemService(NotificationManager::class.java)!!.notify(NOTICE_ID, notice(up, counters)) },
        )
    }
    // The switch, the hold, the sign-in and the chosen start as :tunnel last read them from the store's files.
    private val rules by lazy {
        RuleFlagsRead(
            read = {
                val store = app.store
                RuleFlags(store.autoConnect, store.autoConnectHeld, store.isSignedIn,
                    AutoConnect.chosenStart(store, runCatching { HomeNodeStore.open(filesDir) }.getOrNull()), store.holdGeneration)
            },
            work = work::execute, main = { main.post(it) }, onRead = {}, warn = { Journal.say(TAG, it) },
        )
    }
    private var ruleFiles: FileObserver? = null
    private val holds by lazy {
        HoldWrites(
            queue = { HoldQueue.execute(it); true }, inSection = controller::holdIfStill,
            write = app.store::holdForCommand, letGoWrite = app.store::letGoHold, written = { rules.readAgain() },
        )
    }
    // An end that leaves auto-connect nothing to redial holds it until a press, and is told held.
    private val endHolds by lazy {
        EndHolds(
            holds = { AutoConnect.afterEnd(it, networkPresent) == AutoConnect.AfterEnd.Hold },
            hold = { holds.hold(it, "the session ended in an error") }, waitMs = HOLD_WAIT_MS,
        )
    }
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { onMessage(it); true })

    @Volatile private var current: TunnelState = TunnelState.Disconnected()
    @Volatile private var currentPress = 0L
    @Volatile private var networkPresent = true
    @Volatile private var lastRefusal: Throwable? = null
    @Volatile private var foreground = false
    // A sweep holds the road watch: the presence watch also tells it when the road moves or goes.
    @Volatile private var sweepHeld = false
    private var presence: NetworkPresenceWatch<Network>? = null

    override fun onCreate() {
        super.onCreate()
        LeftoverCounters.remove(filesDir)
        val networks = PlatformNetworks(this)
        lateinit var engines: GoEngines
        val awg = AwgNetworkWatch<Network>(
            watch = { available, lost, linked ->
                UnderlyingNetworkWatch.open(Build.VERSION.SDK_INT, networks,
                    available = { n -> available(n as Network) }, lost = { n -> lost(n as Network) },
                    linked = { road, n, links -> linked(road as Network, n, links) })
            },
            bump = { engines.bump() },
        )
        engines = GoEngines(go = go, newInterface = NewInterfaceRef(this), wgDevice = awg::device)
        wired = WiredEngines(engines, awg)
        traffic = TrafficDeskHost(engines)
        measure = MeasureDeskHost(engines, go)
        val store = app.store
        val homeStore = runCatching { HomeNodeStore.open(filesDir) }.getOrNull()
        writes = StateWrites(
            file = { TunnelStateFile(filesDir).write(TunnelStateRecord.written(it, Process.myPid(), onDemand.armed).copy(press = currentPress)) },
            surfaces = { SessionSurfaces.tunnelWrote(this, it) },
        )
        val seamHands = TunnelSweepSeam.hands
        controller = TunnelController(
            engine = engines, host = this, clock = System::currentTimeMillis, sdkInt = Build.VERSION.SDK_INT,
            alwaysOn = ::isAlwaysOn, lockdown = ::isLockdownEnabled,
            transportChoice = { store.transportChoice }, lanBypass = { store.lanBypass },
            russianRouting = { store.russianRouting }, splitRoutes = { SplitRoutesStore(filesDir).load() },
            wgPrivateKey = store::loadWGPrivateKey, servers = { id -> store.cachedServers.find { it.id == id } },
            connectIntent = { id, family -> CentralEndpoint.call(this) { it.connectIntentFor(id, family) } },
            signedIn = { store.isSignedIn },
            home = GoHome(go, File(filesDir, GoHome.RELAY_DIR), Build.MODEL ?: "Android"),
            homeStore = { homeStore },
            fleet = DeskFleetHands(measure.desk, engines, work, OffTunnelAsk.of(this)),
            sweep = seamHands?.let {
                SessionSweepHands(
                    made = { say -> it(this, say, CarryMovedRef(this)) },
                    whoami = { door -> CentralEndpoint.call(this, door) { c -> c.fetchWhoamiPlace() } },
                    doorTag = { CentralEndpoint.doorTag(this) },
                    servers = { door -> CentralEndpoint.call(this, door) { c -> c.fetchMyServers() } },
                    doors = TunnelSweepSeam.doors?.invoke(this),
                )
            },
            carryMemory = { CarryMemoryStore(this).loadNodeCarrySweeps() }, pings = { PingFile(File(filesDir, PingFile.NAME)).read() },
            serverList = { store.cachedServers }, lastWorking = { store.lastWorkingServerID },
            aiTableOnly = { FleetAiDebugHook.onlyNow() }, nodeSilent = FleetAiDebugHook::silences,
            aiNotes = FleetAiSessionFile(filesDir)::write,
        )
        val storeDir = File(filesDir, "store").apply { mkdirs() }
        val heard: (String?) -> Unit = { rules.readAgain() }
        ruleFiles = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) RuleFileObserver(storeDir, RULE_EVENTS, heard)
            else RulePathObserver(RULE_EVENTS, heard, storeDir.path)).also { it.startWatching() }
        rules.readAgain()
        presence = NetworkPresenceWatch.open(Build.VERSION.SDK_INT, networks, ::schedule,
            onRoad = { controller.roadMayHaveMoved(); if (sweepHeld) controller.sweepRoad(false, !networkPresent) }) { up ->
            networkPresent = up; controller.networkPresence(up); if (sweepHeld) controller.sweepRoad(false, !up)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val store = app.store
        when (ServiceStart.of(intent != null, intent?.action)) {
            ServiceStart.Connect -> connectCommand(intent!!)
            ServiceStart.Disconnect -> {
                val fromTile = intent!!.getBooleanExtra(TunnelCommands.EXTRA_FROM_TILE, false)
                val why = TunnelCommands.teardownNamed(intent.getStringExtra(TunnelCommands.EXTRA_TEARDOWN))
                Journal.say(TAG, TunnelCommands.disconnectLine(fromTile, why))
                retry.cancel()
                ends.commanded(why.putsOnDemandBack)
                if (why.endsAutoConnect) onDemand.cancel()
                controller.disconnect(holds = why.holdsOnDemand)
            }
            ServiceStart.SystemAlwaysOn -> {
                Journal.say(TAG, "the system's always-on VPN started the service")
                rules.whenRead { if (goForeground()) onDemandStart()?.let { dial(it, systemStart = true) } ?: controller.recheckAlwaysOn() }
            }
            ServiceStart.Restart -> restart()
            ServiceStart.Keep, ServiceStart.Other -> Unit
        }
        val wanted = controller.hasTunnel || current.claimsLiveProcess
        return if (ServiceStart.sticky(store.autoConnect, store.autoConnectHeld, isAlwaysOn, wanted)) START_STICKY else START_NOT_STICKY
    }

    // The system brought the service back after a death: the state file says what died. The rule is
    // decided on its first read; a dial is counted against the budget and goes only if no command came since.
    private fun restart() {
        val dead = TunnelStateFile(filesDir).read()
        val atRestart = controller.commandGeneration
        rules.whenRead {
            val alwaysOn = ServiceStart.alwaysOnLive(Build.VERSION.SDK_INT, ::isAlwaysOn) == true
            val wants = onDemandRule().connects || rules.flags?.wants == true
            val then = ServiceStart.afterDeath(dead?.state ?: TunnelState.Disconnected(), dead?.onDemandWait == true, alwaysOn, wants)
            Journal.say(TAG, "the system restarted the service: ${then.name}")
            val reconcile = { publish(TunnelState.Disconnected(null, System.currentTimeMillis())) }
            ServiceStart.restart(then,
                dropForeground = { stopForeground(STOP_FOREGROUND_REMOVE); foreground = false },
                dial = {
                    if (!restartBudgeted()) reconcile()
                    else if (ServiceStart.restartStillOurs(atRestart, controller.commandGeneration, !controller.isQuiet) && goForeground()) {
                        onDemandStart()?.let { dial(it, systemStart = alwaysOn) }
                    }
                },
                wait = { onDemand.rearm() },
                reconcile = reconcile,
            )
        }
    }

    /** Whether a restart's dial fits [RestartBudget], over the restarts kept in [RESTARTS_FILE] (elapsed time, which outlives the process). */
    private fun restartBudgeted(): Boolean {
        val file = File(filesDir, RESTARTS_FILE)
        val before = runCatching { file.readLines().mapNotNull { it.toLongOrNull() } }.getOrDefault(emptyList())
        val budget = RestartBudget.of(before, SystemClock.elapsedRealtime())
        runCatching { file.writeText(budget.kept.joinToString("\n")) }
        if (!budget.dials) Journal.say(TAG, "the system restarted the service: no dial, the restarts of the last ten minutes used the budget")
        return budget.dials
    }

    private fun connectCommand(intent: Intent) {
        val start = ConnectStart.flags(
            intent.getBooleanExtra(TunnelCommands.EXTRA_AUTOMATIC, false),
            intent.getBooleanExtra(TunnelCommands.EXTRA_FOREGROUND_START, false),
        )
        val consent = ConnectStart.consent(TunnelCommands.unpressed(intent)) { prepare(this) == null }
        val pressed = TunnelCommands.pressedOf(intent)
        val press = TunnelCommands.pressTokenOf(intent)
        val automatic = TunnelCommands.nobodyPressed(
            intent.getBooleanExtra(TunnelCommands.EXTRA_AUTOMATIC, false),
            intent.getBooleanExtra(TunnelCommands.EXTRA_UNPRESSED, false),
        )
        ends.commanded()
        val home = intent.getStringExtra(TunnelCommands.EXTRA_HOME_NODE_ID)
        val walk = TunnelCommands.walkOf(intent)
        when {
            home != null -> ConnectHomeLambda(
                start.retried, start, intent.getBooleanExtra(TunnelCommands.EXTRA_REDIAL, false), automatic, intent, this, home,
            ).invoke(TunnelTarget.Home(home))
            walk != null -> AiConnectStart.begin(
                start.foregroundFirst, consent, ConnectWalkGoForeground(this),
                refuse = { text -> controller.refuseTarget(text, null, press) },
                connect = {
                    retry.cancel()
                    controller.connectAI(walk.country, TunnelCommands.asnOf(intent), automatic = automatic,
                        fromTile = intent.getBooleanExtra(TunnelCommands.EXTRA_FOREGROUND_START, false), pressed = pressed, press = press)
                },
                notForeground = ConnectWalkForegroundText(this),
            )
            else -> ConnectStart.begin(
                start.foregroundFirst, intent.getLongExtra(TunnelCommands.EXTRA_SERVER_ID, -1L), consent, ForegroundCheck(this),
                refuse = { text, id -> controller.refuse(text, id, press) },
                connect = { id ->
                    retry.commanded(id, start.retried, controller.dialling(id))
                    controller.connect(id, redial = intent.getBooleanExtra(TunnelCommands.EXTRA_REDIAL, false),
                        routingChanged = intent.getBooleanExtra(TunnelCommands.EXTRA_ROUTING_CHANGED, false),
                        automatic = automatic, asn = TunnelCommands.asnOf(intent), pressed = pressed, press = press)
                },
                notForeground = ForegroundText(this),
            )
        }
    }

    /** A home connect, once its target is known: consent and the foreground first, then the dial. */
    internal fun connectHomeCommand(
        autoStart: Boolean, flags: ConnectStart.Flags, retried: Boolean, nobodyPressed: Boolean, intent: Intent, name: String, target: TunnelTarget.Home,
    ) {
        val press = TunnelCommands.pressTokenOf(intent)
        HomeConnectStart.begin(
            flags.foregroundFirst, target,
            ConnectStart.consent(TunnelCommands.unpressed(intent)) { prepare(this) == null },
            ConnectHomeGoForeground(this),
            refuse = { text, refused -> controller.refuseTarget(text, refused, press) },
            connect = {
                retry.commanded(it, autoStart, controller.dialling(it))
                controller.connectHome(name, redial = retried,
                    routingChanged = intent.getBooleanExtra(TunnelCommands.EXTRA_ROUTING_CHANGED, false), press = press)
            },
            notForeground = ConnectHomeForegroundText(this),
        )
        if (nobodyPressed) Journal.say(TAG, "home ${target.nodeID}: a connect nobody pressed")
    }

    private fun dial(start: AutoConnect.Start, systemStart: Boolean) {
        when (start) {
            is AutoConnect.Start.Node -> controller.connect(start.server.id, systemStart = systemStart, automatic = true)
            is AutoConnect.Start.Home -> controller.connectHome(start.id, systemStart = systemStart)
            is AutoConnect.Start.Walk -> controller.connectAI(start.country, systemStart = systemStart, automatic = true)
        }
    }

    // -- TunnelHost ------------------------------------------------------------------------------

    override fun publish(state: TunnelState) = publish(state, 0L, 0L)

    override fun publish(given: TunnelState, generation: Long, press: Long) {
        val state = if (given is TunnelState.Error && !given.held && endHolds.held(given, generation)) given.copy(held = true) else given
        current = state
        currentPress = press
        writes.write(state, seq.incrementAndGet())
        val record = TunnelStateRecord.written(state, Process.myPid(), onDemand.armed).copy(press = press)
        for (subscriber in subscribers) tell(subscriber, TunnelMessenger.stateMessage(record))
        retry.onState(state)
        ends.told(state, generation)
        val told = seq.get()
        main.post {
            notice(state)
            redraws.told(state, told, foreground)
            follows.follow(state.claimsLiveProcess)
        }
    }

    override fun holdTaken(why: String) = holds.holdNow(why)

    override fun pressTaken(holdGeneration: Long) = holds.letGo(rules.pressGeneration(holdGeneration))

    override fun interfaceAsked(address: String): (Boolean) -> Unit = TunnelInterfaceFile(filesDir).asked(address)

    override fun sweepSession(up: Boolean) {
        sweepHeld = up
        if (up) controller.sweepRoad(seed = true, lost = !networkPresent)
    }

    override fun unreachable(target: TunnelTarget.Home) = retry.onUnreachable(target)

    override fun settled() {
        val decision = ends.settled(controller.isQuiet, retry.armed, controller.commandGeneration) ?: return
        if (decision.then == AutoConnect.AfterEnd.Rearm) main.post { onDemand.rearm() }
    }

    // -- What the adapters call -------------------------------------------------------------------

    /** Stands the service in the foreground with the session's notice; false when the system refuses. */
    fun goForeground(): Boolean = try {
        startForeground(NOTICE_ID, notice(current, null))
        foreground = true
        true
    } catch (e: Exception) {
        lastRefusal = e
        Journal.say(TAG, "the foreground was refused (${e.javaClass.simpleName})")
        false
    }

    fun notForegroundText(): String = ConnectStart.notForegroundText(lastRefusal)

    fun alwaysOnNow(): Boolean = ServiceStart.alwaysOnLive(Build.VERSION.SDK_INT, ::isAlwaysOn) == true

    fun onDemandRule(): AutoConnect.Verdict = rules.verdict({ true }, current.claimsLiveProcess)

    fun onDemandStart(): AutoConnect.Start? = rules.start()

    fun dialOnDemand(start: AutoConnect.Start) = dial(start, systemStart = false)

    fun watchRoad(onPresence: (Boolean) -> Unit): AutoCloseable =
        NetworkPresenceWatch.open(Build.VERSION.SDK_INT, PlatformNetworks(this), ::schedule, onPresence = onPresence)
            ?.let { AutoCloseable { it.close() } } ?: AutoCloseable {}

    fun watchNetwork(available: () -> Unit): AutoCloseable {
        val cm = getSystemService(ConnectivityManager::class.java)!!
        val callback = AvailableCallback(available)
        cm.registerDefaultNetworkCallback(callback)
        return AutoCloseable { runCatching { cm.unregisterNetworkCallback(callback) } }
    }

    /** A retry nobody pressed brings a home link back. */
    fun redialHomeAutomatically(nodeID: String, systemStart: Boolean) {
        controller.connectHome(nodeID, systemStart = systemStart)
    }

    fun carryMoved(moved: FleetSweepHands.Moved) {
        for (subscriber in subscribers) tell(subscriber, TunnelMessenger.carryMovedMessage(moved))
    }

    /** The interface for [plan]: laid on a fresh builder and established. */
    fun newInterface(plan: TunnelPlan): TunnelFd {
        val builder = PlatformTunBuilder(Builder())
        val pfd = TunInterface.make(plan, Build.VERSION.SDK_INT, packageName, builder, SystemClock::elapsedRealtime,
            { Journal.say(TAG, it) }) { builder.builder.establish() }
            ?: throw IllegalStateException("the system gave no interface: VPN permission is not granted")
        return object : TunnelFd {
            override val fd: Int get() = pfd.fd
            override fun close() = pfd.close()
        }
    }

    // -- The bound clients ------------------------------------------------------------------------

    // A state bind that brings the service up over a live record its dead process left (the watch's) does what a restart does with it.
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == TunnelMessenger.ACTION_BIND_STATE) messenger.binder.also {
            if (TunnelStateFile(filesDir).read()?.let { it.state.claimsLiveProcess && it.pid != Process.myPid() } == true) restart()
        } else super.onBind(intent)

    private fun onMessage(msg: Message) {
        val reply = msg.replyTo
        when (msg.what) {
            TunnelMessenger.MSG_SUBSCRIBE -> reply?.let {
                subscribers.addIfAbsent(it)
                tell(it, TunnelMessenger.stateMessage(TunnelStateRecord.written(current, Process.myPid(), onDemand.armed).copy(press = currentPress)))
            }
            TunnelMessenger.MSG_UNSUBSCRIBE -> reply?.let { subscribers.remove(it) }
            TunnelMessenger.MSG_CARRY_REFRESH -> {
                val id = msg.arg1
                controller.carryRefresh(TunnelMessenger.carryBecauseOf(msg)) { answer ->
                    reply?.let { tell(it, TunnelMessenger.carryRefreshAnswer(id, answer)) }
                }
            }
            TunnelMessenger.MSG_RECORDING_START, TunnelMessenger.MSG_RECORDING_STOP -> {
                val what = msg.what
                val id = msg.arg1
                val mark = TunnelMessenger.recordingMarkOf(msg)
                recordings.later {
                    val on = what == TunnelMessenger.MSG_RECORDING_START
                    val journal = RecordingStore(File(filesDir, RecordingStore.DIRECTORY)).trafficRecordingJournalFile
                    // The stop appends the route policy it ends under and the road each recorded address takes.
                    val policy = if (on) null else wired.engines.routePolicy
                    val taken = (!on || mark != null) && wired.engines.setTrafficRecording(on, journal.path, mark ?: 0.0)
                    if (taken && policy != null) runCatching { journal.appendText(RecordingRoads.lines(RecordingJournal.parse(journal.readText()), policy)) }
                    reply?.let { tell(it, TunnelMessenger.recordingAnswer(what, id, mark, if (!taken) RecordingAnswer.Refused else if (on) RecordingAnswer.On else RecordingAnswer.Stopped)) }
                }
            }
            else -> if (!traffic.onMessage(msg)) measure.onMessage(msg)
        }
    }

    private fun tell(to: Messenger, msg: Message) {
        try {
            to.send(msg)
        } catch (e: RemoteException) {
            subscribers.remove(to)
        }
    }

    // -- The notice -------------------------------------------------------------------------------

    private fun noticeChannelMade(): String {
        val manager = getSystemService(NotificationManager::class.java)!!
        val pristine = NotificationChannel(CHANNEL_STATUS, getString(R.string.notice_channel_status), NotificationManager.IMPORTANCE_LOW)
        val id = noticeChannel(Build.VERSION.SDK_INT, manager.getNotificationChannel(CHANNEL_TUNNEL)?.facts(), pristine.facts())
        manager.createNotificationChannel(
            if (id == CHANNEL_STATUS) pristine
            else NotificationChannel(CHANNEL_TUNNEL, getString(R.string.notice_channel_tunnel), NotificationManager.IMPORTANCE_LOW),
        )
        return id
    }

    private fun notice(state: TunnelState, counters: SessionCounters?): Notification {
        val open = packageManager.getLaunchIntentForPackage(packageName)
            ?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        val builder = Notification.Builder(this, channel)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.drawable.ic_stat_tunnel)
            .setOngoing(true)
            .setContentIntent(open)
        return SessionNotice.dress(builder, SessionNotice.face(state, onDemand.armed, counters)).build()
    }

    // Redrawn on each state while in the foreground; a state with nothing live lets the foreground go.
    private fun notice(state: TunnelState) {
        if (!foreground) return
        if (state.claimsLiveProcess) {
            getSystemService(NotificationManager::class.java)!!.notify(NOTICE_ID, notice(state, null))
        } else if (!controller.hasTunnel) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            foreground = false
        }
    }

    private fun schedule(delayMs: Long, block: () -> Unit): AutoCloseable {
        val run = Runnable(block)
        main.postDelayed(run, delayMs)
        return AutoCloseable { main.removeCallbacks(run) }
    }

    override fun onRevoke() {
        controller.revoke("the VPN was taken by another app or by the system")
    }

    override fun onDestroy() {
        ruleFiles?.stopWatching()
        presence?.close()
        redraws.close()
        onDemand.cancel()
        retry.cancel()
        controller.close("the service was destroyed")
        wired.watch.close()
        traffic.close()
        measure.close()
        recordings.close()
        work.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "ValsaLiaTunnel"
        const val NOTICE_ID = 1
        const val CHANNEL_TUNNEL = "tunnel"
        const val CHANNEL_STATUS = "vpn-status"
        const val RESTARTS_FILE = "tunnel-restarts"
        private const val HOLD_WAIT_MS = 2_000L
        private const val RULE_EVENTS = FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO or FileObserver.DELETE

        /** The head line of the session's notice. */
        fun notificationText(state: TunnelState, waiting: Boolean): String = when (state) {
            is TunnelState.Connected -> "Connected · ${state.place}"
            is TunnelState.Connecting -> "Connecting · ${state.place}"
            is TunnelState.Error -> state.text
            is TunnelState.Disconnected -> if (waiting) "Waiting for a network" else "Disconnected"
        }

        /** The home connect's step, as [ConnectHomeLambda] hands it on. */
        fun connectHomeStep(
            autoStart: Boolean, flags: ConnectStart.Flags, retry: Boolean, nobodyPressed: Boolean, intent: Intent,
            service: ValsaLiaVpnService, name: String, target: TunnelTarget.Home,
        ): Any? = service.connectHomeCommand(autoStart, flags, retry, nobodyPressed, intent, name, target)
    }
}
