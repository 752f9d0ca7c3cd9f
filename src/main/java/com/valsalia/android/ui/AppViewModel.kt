package com.valsalia.android.ui

import android.content.ContentResolver
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.crypto.tink.subtle.X25519
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.central.CentralUnreachable
import com.valsalia.android.events.EventsLoop
import com.valsalia.android.home.HomeNodesModel
import com.valsalia.android.journal.Journal
import com.valsalia.android.servers.PingRounds
import com.valsalia.android.servers.ServerSortPreference
import com.valsalia.android.servers.UsageLedgerFile
import com.valsalia.android.settings.SettingsPulls
import com.valsalia.android.settings.SettingsSync
import com.valsalia.android.settings.forgetUnsentWithTheMarks
import com.valsalia.android.splitroutes.SplitRoutesLoader
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.store.DeviceStoreException
import com.valsalia.android.store.LastRequest
import com.valsalia.android.tunnel.AutoConnect
import com.valsalia.android.tunnel.DefaultRouteCalls
import com.valsalia.android.tunnel.FleetSweepHands
import com.valsalia.android.tunnel.ForeignVpnWatch
import com.valsalia.android.tunnel.Roads
import com.valsalia.android.tunnel.TunnelInterfaceFile
import com.valsalia.android.tunnel.TunnelLink
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.android.ui.dashboard.AiHost
import com.valsalia.android.ui.dashboard.AiPress
import com.valsalia.android.ui.dashboard.DashboardHost
import com.valsalia.android.ui.dashboard.DashboardModel
import com.valsalia.android.ui.dashboard.RoutingDrop
import com.valsalia.android.ui.dashboard.RoutingHost
import com.valsalia.android.ui.firstload.FirstLoad
import com.valsalia.android.ui.home.HomeSessionNaming
import com.valsalia.android.ui.settings.SettingsModel
import com.valsalia.android.ui.settings.VpnHost
import com.valsalia.android.ui.update.UpdateModel
import com.valsalia.android.update.ApkDownload
import com.valsalia.android.update.UpdateFeed
import com.valsalia.core.client.CentralClient
import com.valsalia.core.client.CentralClientError
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.AndroidRelease
import com.valsalia.core.logic.ForeignVPN
import com.valsalia.core.logic.InviteCodeInput
import com.valsalia.core.logic.LoginFlow
import com.valsalia.core.logic.NewPassword
import com.valsalia.core.logic.PingMemory
import com.valsalia.core.logic.ServerOrder
import com.valsalia.core.logic.SettingsStorage
import com.valsalia.core.logic.SessionTeardown
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.models.DeviceSettings
import com.valsalia.core.models.HomeNode
import com.valsalia.core.models.HomeOutcome
import com.valsalia.core.models.InviteInfo
import com.valsalia.core.models.LoginResponse
import com.valsalia.core.models.Server
import java.io.File
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The name this phone reports to the account: the one given in system settings, or the model
 * when that setting is empty or cannot be read.
 */
fun deviceNameOf(contentResolver: ContentResolver): String {
    // Any failure to read the setting falls back to the model below, like an unset name.
    val named = try {
        Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
    } catch (_: Exception) {
        // Not being able to read a name is never a reason to not have one.
        null
    }
    return named?.takeIf { it.isNotEmpty() } ?: Build.MODEL
}

/**
 * A fresh X25519 key pair for this device, with the public half encoded for sending.
 */
internal fun generateDeviceKey(): LoginFlow.GeneratedKey {
    val private = X25519.generatePrivateKey()
    // A 32-byte public key encodes to 44 characters, ending in one '='.
    val public = X25519.publicFromPrivate(private)
    // Standard Base64 with padding.
    return LoginFlow.GeneratedKey(private, Base64.getEncoder().encodeToString(public))
}

/**
 * The app's one view model: the screen shown, sign-in, the server list, the tunnel's commands and
 * state, sign-out, and the models built over them (settings, dashboard, home nodes, update).
 *
 * Wall time and elapsed time come in as separate functions: clock defaults to
 * System.currentTimeMillis, and elapsedRealtime to SystemClock.elapsedRealtime, which keeps
 * counting through deep sleep and is not moved when the user changes the clock. Waits and pauses
 * default to the companion constants, so tests can shrink them.
 */
class AppViewModel internal constructor(
    private val store: DeviceStore,
    central: CentralAccess,
    internal val deviceName: () -> String,
    internal val tunnel: TunnelLink,
    private val notifications: NotificationAsk,
    private val hasConsented: () -> Boolean = { true },
    private val ratify: () -> Unit = {},
    eventsClient: (suspend () -> CentralClient)? = null,
    onDoorMoved: ((() -> Unit) -> AutoCloseable)? = null,
    /** The live-ms counter; `null` leaves the connected screen plain. */
    private val rounds: PingRounds? = null,
    /** The usage ledger; credited on background and when the ViewModel is cleared. */
    private val usage: UsageLedgerFile? = null,
    private val sorting: ServerSortPreference? = null,
    cacheDir: File? = null,
    private val reloadSurfaces: () -> Unit = {},
    private val cancelTileFail: () -> Unit = {},
    updateModel: ((CoroutineScope, suspend () -> AndroidRelease?) -> UpdateModel)? = null,
    settingsSync: ((CoroutineScope, CentralAccess) -> SettingsSync)? = null,
    homeNodes: ((CoroutineScope, CentralAccess, () -> String, () -> Long?) -> HomeNodesModel?)? = null,
    dashboard: ((CoroutineScope, CentralAccess, () -> String, RoutingHost) -> DashboardHost?)? = null,
    splitRoutesLoaderMaker: ((CentralAccess) -> SplitRoutesLoader)? = null,
    platformDefaults: DefaultRouteCalls? = null,
    /** The file read by the foreign-VPN watch; `null` reads as empty text. */
    private val tunnelInterface: TunnelInterfaceFile? = null,
    internal val deviceModel: String = Build.MODEL,
    internal val clock: () -> Long = NowMillis,
    private val signOutWaitMs: Long = SIGN_OUT_WAIT_MS,
    /** How long stopTunnelProcess may wait during sign-out. */
    private val tunnelKillWaitMs: Long = TUNNEL_KILL_WAIT_MS,
    /** Pauses between log-out attempts while a revoked device keeps failing. */
    private val revokeRetryPausesMs: List<Long> = REVOKE_RETRY_PAUSES_MS,
    private val elapsedRealtime: () -> Long = ElapsedRealtimeMillis,
    private val splitCheckWaitMs: Long = SPLIT_CHECK_WAIT_MS,
) : ViewModel(), RoutingHost, VpnHost, AiHost {
    // All durations here are in milliseconds: 30 s, 15 s, 10 s, 5 s and 5 s.
    companion object {
        private const val ACCOUNT_FLOOR_MS = 30_000L

        const val PENDING_TIMEOUT_MS = 15_000L

        /**
         * This literal matches the class's full name only while package and class keep their
         * current names; a rename does not update it.
         */
        const val VIEW_MODEL_KEY = "com.valsalia.android.ui.AppViewModel"
        const val SIGN_OUT_WAIT_MS = 10_000L
        private const val TAG = "ValsaLiaUI"

        const val TEXT_CONSENT_UNAVAILABLE = "The system's VPN permission screen could not be opened. Try again."
        const val TEXT_NOT_IN_FOREGROUND = "The tunnel could not be started while ValsaLia is in the background. Open the app and try again."
        const val TEXT_NO_HANDSET_ID = "Couldn't read or save this device's ID. Try again."
        const val TEXT_NO_SERVER_CHOSEN = "Choose a server first."
        const val TEXT_REVOKED_NOT_REMOVED = "This device was signed out of your account, but its data could not be removed from this phone yet. Trying again\u2026"
        const val TEXT_REVOKED_REMOTELY = "This device was signed out of your account."
        const val TEXT_SERVERS_NOT_SAVED = "Couldn't save the server list on this device. Try again."
        const val TEXT_SIGN_IN_NOT_SAVED = "Couldn't save your sign-in on this device. Try again."
        const val TEXT_SIGN_OUT_FAILED = "Some of this account's data could not be removed from the phone. Try logging out again."
        const val TEXT_TUNNEL_UNREACHABLE = "The tunnel service could not be reached. Try again."
        const val TEXT_TUNNEL_WOULD_NOT_STOP = "The VPN could not be stopped, so this account was not logged out. Try again."

        const val TUNNEL_KILL_WAIT_MS = 5_000L

        /** Default pauses between revoke retries. */
        val REVOKE_RETRY_PAUSES_MS: List<Long> = listOf(5_000L, 10_000L, 20_000L, 40_000L, 60_000L)
        const val SPLIT_CHECK_WAIT_MS = 5_000L
    }


    // ── Plain fields ────────────────────────────────────────────
    /** Advanced once per account change; loads started under another epoch drop their result. */
    private var accountEpoch = 0

    private var accountReadAt: Long? = null

    private var serversJob: Job? = null

    private var splitJob: Job? = null

    /** True after a load has been requested. */
    private var serversRequested = false

    /** When the current connect error was set; only newer reports clear it. */
    private var connectErrorAt = 0L
    private var foreground = false
    private var launchLookedAt = false
    internal var launchRestoreGate: CompletableDeferred<Unit>? = null
    internal var launchRestoreWaiting = false
    internal var launchRestored = false
    private var pressAskedAt: Long? = null
    /** The AI press tied to the pending command. */
    private var pendingAI: AiPress? = null
    /** The target the pending press asked for. */
    internal var pendingTarget: TunnelTarget? = null
    /** Watchdog that frees the button when the tunnel stays silent. */
    private var pendingTimeout: Job? = null
    // Set when the list was pulled down; the landing list then bumps the order epoch.
    private var pulled = false
    private var revokeRetries = 0
    internal var revokeRetry: Job? = null
    /** Reason a routing drop is reported with once the pending press settles without a session. */
    private var routingDropReason: String? = null
    /** When the current press went to the tunnel: nothing older can be its answer. */
    internal var sentAt = 0L
    private var homeConnect: Job? = null

    /** The stored transport choice; [transportChoice] holds what Roads.honoured makes of it. */
    private var slotChoice: TransportChoice = TransportChoice.Auto

    // ── What the screens read ───────────────────────────────────
    private var screenState by mutableStateOf<Screen>(Screen.Consent)

    /** The screen shown. Each move tells the home nodes and the ping counter. */
    var screen: Screen
        get() = screenState
        private set(value) {
            val before = screenState
            screenState = value
            homeFollowsTheScreen(before, value)
            pingsFollowTheScreen()
        }

    override var servers by mutableStateOf<List<Server>>(emptyList())
        private set
    override var selectedServerID by mutableStateOf<Long?>(null)
        private set
    override var transportChoice by mutableStateOf<TransportChoice>(TransportChoice.Auto)
        private set
    override var russianRouting by mutableStateOf(RussianRouting.Everything)
        private set
    override var tunnelState by mutableStateOf(tunnel.lastKnown())
        private set
    var foreignVpn by mutableStateOf<ForeignVPN.Verdict>(ForeignVPN.Verdict.None)
        private set
    var connectError by mutableStateOf<String?>(null)
        private set
    var commandPending by mutableStateOf(false)
        private set
    var tunnelFailureWatched by mutableStateOf(false)
        private set
    var confirmingSignOut by mutableStateOf(false)
        private set
    var signingOut by mutableStateOf(false)
        private set
    var revokedRemotely by mutableStateOf(false)
        private set
    var revokeSignOutFailed by mutableStateOf(false)
        private set
    var resourceChecks by mutableStateOf(false)
        private set
    /** What the ping rounds last measured of each server. */
    var pingMemory by mutableStateOf(PingMemory())
        internal set
    var usageSeconds by mutableStateOf<Map<Long, Duration>>(emptyMap())
        internal set

    // Sign-in: the fields the screen types into, and what the doors answered.
    var code by mutableStateOf("")
    var inviteEmail by mutableStateOf("")
    var invitePassword by mutableStateOf("")
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var inviteInfo by mutableStateOf<InviteInfo?>(null)
        private set
    var lastDoor by mutableStateOf<Door?>(null)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var checkingCode by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set

    // These three are Compose state, so writes recompose whatever reads them; serversJob beside
    // them is a plain field and triggers nothing.
    var serversLoading by mutableStateOf(false)
        private set
    var serversError by mutableStateOf<String?>(null)
        private set
    private var serversAnswered by mutableStateOf(false)

    var serverSort by mutableStateOf(sorting?.read() ?: ServerOrder.Kind.Country)
        private set

    // An Int-specialised state holder, so changes recompose readers without boxing each value.
    var orderEpoch by mutableIntStateOf(0)
        private set

    /** The first load's plate: loading, unreachable, or ready once the list landed. */
    internal val firstLoadState: FirstLoad.State
        get() = FirstLoad.state(serversAnswered, serversError != null)

    /** The account's plan, once the account was read. */
    val shownPlan: String?
        get() = settings.me?.plan

    /** A device known to be revoked and still signed in here: nothing may reach Central. */
    val connectBlocked: Boolean
        get() = revokedRemotely && store.isSignedIn

    /** The chosen home node, while the home nodes hold a selection. */
    val chosenHomeNode: HomeNode?
        get() = homeNodes?.let { home -> home.selectedNodeID?.let { id -> home.nodes.firstOrNull { it.id == id } } }

    /** The chosen server of the list, unless a home node is chosen. */
    val chosenServer: Server?
        get() = if (chosenHomeNode != null) null else servers.firstOrNull { it.id == selectedServerID }

    val hasConnectTarget: Boolean
        get() = chosenServer != null || chosenHomeNode != null

    /** The servers the list shows under the transport choice and routing mode. */
    val listed: List<Server>
        get() = Roads.listed(servers, transportChoice, russianRouting)

    /** Whether the session up or on its way is the AI walk's. */
    val underTheAIWalk: Boolean
        get() = when (val s = tunnelState) {
            is TunnelState.Connected -> s.fleet?.ai == true
            is TunnelState.Connecting -> s.fleet?.ai == true
            else -> false
        }

    val liveActiveServerID: Long?
        get() = liveServerID()

    /** The fleet server the main screen names: the live one, else the chosen one. */
    val shownServer: Server?
        get() = servers.firstOrNull { it.id == liveServerID() } ?: chosenServer

    /** The outcome of a connect to a home node, while the tunnel reports one (falling back, or failed). */
    val homeOutcome: HomeOutcome?
        get() = HomeSessionNaming.outcomeOf(tunnelState)

    /** The home the main screen names: the live one, else the chosen one. */
    val shownHome: HomeSessionNaming.ShownHome?
        get() = HomeSessionNaming.shown(tunnelState, chosenHomeNode)

    // ── RoutingHost and VpnHost ─────────────────────────────────
    override val liveAdmitted: Boolean get() = liveNodeAdmitted()
    override val tunnelUp: Boolean get() = tunnelState is TunnelState.Connected
    override val commandInFlight: Boolean get() = commandPending
    override val connecting: Boolean get() = tunnelState is TunnelState.Connecting

    /** The old routing switch kept no slot of its own in this store: nothing is left to erase. */
    override fun forgetShown() {}

    override suspend fun awaitSplitCheck() = awaitSplitCheckForRedial()

    override fun redial(why: String, drop: RoutingDrop) = redialLiveServer(why, drop)

    override fun redial(why: String) = redialLiveServer(why, null)

    override fun writeRussianRouting(mode: RussianRouting) { store.russianRouting = mode }

    override fun russianRoutingKept(mode: RussianRouting) { russianRouting = mode }

    override fun autoConnectTurnedOn(why: String) = autoConnectNow(why)

    override fun serverResolvers(): List<List<String>> = servers.map { it.dns.orEmpty() }

    // ── AiHost ──────────────────────────────────────────────────
    override val lastWorking: Long? get() = store.lastWorkingServerID
    override val pings: Map<Long, Int> get() = pingMemory.lastMeasured
    /** The AI press still waits on its notification or consent answer. */
    override val walkPressPending: Boolean get() = pendingAI != null
    override val settingsApplied: Flow<DeviceSettings> get() = sync?.applied ?: emptyFlow()

    override fun readSettings(): DeviceSettings = store.settings { it.deviceSettings }

    override fun readLastRequest(): LastRequest = store.lastRequest ?: LastRequest.AI()

    /** Through the sync when there is one, so the change is counted and sent; else to the store. */
    override fun writeSettings(change: (DeviceSettings) -> DeviceSettings) {
        val write = { s: SettingsStorage -> s.deviceSettings = change(s.deviceSettings) }
        if (sync != null) sync.push(write) else store.settings(write)
    }

    /** A new press: the last press's notice goes, as [beginPending] clears it. */
    override fun beforeAnAIPress() { connectError = null }

    override fun say(text: String) = Journal.say("ValsaLiaUI", text)

    // ── The collaborators ───────────────────────────────────────
    /** Central, refused before anything is sent while this device's revoke is known. */
    private val guardedCentral: CentralAccess = object : CentralAccess {
        override suspend fun <T> call(block: suspend (CentralClient) -> T): T {
            if (connectBlocked) throw CentralAccessBlocked()
            return central.call(block)
        }
    }

    private val sync: SettingsSync? = settingsSync?.invoke(viewModelScope, guardedCentral)

    private val settingsPulls: SettingsPulls? = sync?.let { s ->
        SettingsPulls(
            pull = PullVerdictSource(s),
            forget = ForgetUnsentAction(s),
            stopSync = StopSyncAction(s),
            resumeSync = ResumeSyncAction(s),
            scope = viewModelScope,
            clock = elapsedRealtime,
        )
    }

    internal val access: AccountAccess = AccountAccess(
        scope = viewModelScope,
        readHold = { store.autoConnectHeld },
        stop = { why -> takeTheSessionDown(why) },
        holdClosed = { dispatched -> store.holdForClosedAccess(dispatched) },
        say = { line -> Journal.say("ValsaLiaUI", line) },
        readAccount = { why -> settings.readAccountAgain(why) },
    )

    /** The Settings screen's state and actions. */
    val settings: SettingsModel = SettingsModel(
        central = guardedCentral,
        scope = viewModelScope,
        signOut = { signOutAfterDelete() },
        knownRevoke = { connectBlocked },
        store = store,
        clock = clock,
        cacheDir = cacheDir,
        vpnHost = this,
        sync = sync,
        onAccount = { info ->
            access.note(info.access)
            this@AppViewModel.dashboard?.noteAccount(info)
            this@AppViewModel.homeNodes?.onAccount(info.userID)
        },
        onRefusal = access::noteRefusal,
    )

    /** The update row's model; `null` shows no row. */
    val update: UpdateModel? =
        updateModel?.invoke(viewModelScope) { UpdateFeed.fetch(guardedCentral, ApkDownload.client()) }

    /** The home nodes; `null` leaves the button off the main screen. */
    val homeNodes: HomeNodesModel? =
        homeNodes?.invoke(viewModelScope, guardedCentral, { shownPlan.orEmpty() }, { settings.me?.userID })

    /** The dashboard; `null` mounts none. */
    val dashboard: DashboardHost? =
        dashboard?.invoke(viewModelScope, guardedCentral, { shownPlan.orEmpty() }, this)?.also {
            it.noteAiHost(this)
            it.noteTunnelRecordingLine(TunnelRecordingStart(tunnel), TunnelRecordingStop(tunnel))
            it.noteTunnelSweepLine(TunnelCarryRefresh(tunnel))
            it.noteTunnelFirstWord(tunnel.lastKnown())
        }

    private val splitRoutes: SplitRoutesLoader? = splitRoutesLoaderMaker?.invoke(guardedCentral)

    /** The event loop; `null` runs none. */
    private val events: EventsLoop? = eventsClient?.let { client ->
        EventsLoop(viewModelScope, client, { onRevokedRemotely() }, { reason -> onServersChangedEvent(reason) }) {
            // A message: the account is read again for its unread count, and the inbox while it is open.
            settings.readAccountAgain("events: a message")
            (this@AppViewModel.dashboard as? DashboardModel)?.messages?.refresh()
        }
    }

    /** Every tunnel state, published last by [onTunnelState]; sign-out waits on it. */
    private val tunnelStates = MutableStateFlow(tunnelState)

    /** The foreign-VPN watch; `null` mounts none. */
    private val foreignVpnWatch: ForeignVpnWatch? = platformDefaults?.let { calls ->
        ForeignVpnWatch.open(
            calls,
            ::foreignVpnWatchTunnelState,
            ::foreignVpnWatchServers,
            ::foreignVpnWatchInterfaceText,
            ::foreignVpnWatchLog,
            ::foreignVpnWatchVerdict,
        )
    }

    /** The tunnel subscription; it tells the dashboard of a lost tunnel or a moved carry. */
    private val tunnelSubscription: AutoCloseable =
        tunnel.subscribeWords(TunnelStateSubscription(this), ::tunnelSubscriptionLost, ::tunnelSubscriptionMoved)

    /** The door subscription; `null` mounts none. */
    private val doorSubscription: AutoCloseable? = onDoorMoved?.invoke { doorSubscriptionOpened() }

    init {
        refreshScreen()
        // A consent given on an earlier launch: the update feed gets its first look now.
        if (hasConsented()) update?.checkOnce()
        rounds?.let { r -> viewModelScope.launch { collectPingMemory(r, this@AppViewModel) } }
        usage?.let { u -> viewModelScope.launch { collectUsageSeconds(u, this@AppViewModel) } }
        sync?.let { s -> viewModelScope.launch { PullAutoConnectWatcher(s, this@AppViewModel).run() } }
    }

    // Callbacks of the foreign-VPN watch and the subscriptions.
    private fun foreignVpnWatchTunnelState() = tunnelState
    private fun foreignVpnWatchServers() = servers
    /**
     * With no interface file the watch reads an empty string.
     */
    private fun foreignVpnWatchInterfaceText() = tunnelInterface?.read().orEmpty()
    private fun foreignVpnWatchLog(line: String) = Journal.say("ValsaLiaUI", line)
    private fun foreignVpnWatchVerdict(verdict: ForeignVPN.Verdict) { foreignVpn = verdict }
    private fun tunnelSubscriptionLost() { dashboard?.noteTunnelLost() }
    private fun tunnelSubscriptionMoved(moved: FleetSweepHands.Moved) { dashboard?.noteCarryMoved(moved) }

    /** Answers a change on the door subscription on the ViewModel's scope. */
    private fun doorSubscriptionOpened() {
        // Launched on viewModelScope, so the screen is refreshed on the main thread and not after
        // the ViewModel is cleared.
        viewModelScope.launch {
            refreshScreen()
            notifyDoorMoved(this@AppViewModel)
        }
    }

    /**
     * Leaving the ViewModel — the event loop, the counter, the dashboard, the watch and the
     * subscriptions end. A subscription that fails to close is logged.
     */
    override fun onCleared() {
        events?.stop()
        rounds?.hide()
        usage?.creditRunning()
        dashboard?.onCleared()
        foreignVpnWatch?.close()
        // Each subscription is closed on its own, so one that throws does not stop the other from
        // closing.
        listOfNotNull(tunnelSubscription, doorSubscription).forEach { subscription ->
            try { subscription.close() } catch (e: Exception) {
                Log.w("ValsaLiaUI", "closing a subscription failed (${e.javaClass.simpleName})")
            }
        }
    }

    /** The app came to the front; returns an update screen to open, if any. */
    fun onAppForeground(): Intent? {
        // True when the app was not in front before this call.
        val first = !foreground
        foreground = true
        tunnel.recheck()
        access.onAppForeground()
        pingsFollowTheScreen()
        if (screen != Screen.SignIn && screen != Screen.Consent) settingsPulls?.appeared()
        dashboard?.noteAppInFront(true)
        homeNodes?.onAppForeground()
        val intent = if (first) update?.onAppForeground() else null
        // Auto-connect at launch runs once for the life of this ViewModel, not on every return to
        // the front.
        if (!launchLookedAt) {
            launchLookedAt = true
            autoConnectNow("at launch") { restoreAtLaunch() }
        }
        if (revokedRemotely && store.isSignedIn) {
            // A revoked device tries its log-out again as soon as it comes to the front.
            if (first) retryRevokedSignOutNow()
        } else {
            startEventsIfDue()
        }
        return intent
    }

    /** The screen went away — credit the running seconds, hide the counter. */
    fun onAppBackground() {
        foreground = false
        events?.stop()
        // The count of tries is kept, so retries after the next foreground go on with the pause
        // they had reached.
        revokeRetry?.cancel(); revokeRetry = null
        pingsFollowTheScreen()
        dashboard?.noteAppInFront(false)
        homeNodes?.onAppBackground()
        usage?.creditRunning()
        update?.onAppBackground()
    }

    private fun homeFollowsTheScreen(before: Screen, now: Screen) {
        val model = homeNodes ?: return
        // Showing the servers or home-nodes screen turns the home nodes on; leaving both
        // turns them off.
        val servers = before == Screen.Servers || before == Screen.HomeNodes
        val here = now == Screen.Servers || now == Screen.HomeNodes
        when {
            // Switching between Servers and HomeNodes counts as shown again; setting the same
            // screen twice does nothing.
            here && before != now -> model.onScreenShown()
            servers && !here -> model.onScreenHidden()
            else -> Unit
        }
    }

    /** Shows the ping counter while [pingsRun] says so, hides it otherwise. */
    private fun pingsFollowTheScreen() {
        val counter = rounds ?: return
        if (pingsRun(screenState, foreground, store.isSignedIn)) {
            // The lambda is read on each round, so the counter always sees the current server
            // list.
            counter.show(viewModelScope) { servers }
        } else {
            counter.hide()
        }
    }


    /**
     * Starts the event loop when the app is in front, signed in, neither revoked nor
     * signing out, and consent is given.
     */
    private fun startEventsIfDue() {
        if (foreground && !signingOut && !revokedRemotely &&
            store.isSignedIn && hasConsented()
        ) events?.start()
    }

    /**
     * Runs after a sign-out attempt: a signed-out device drops its pending retry; a device
     * still signed in either starts its event loop or, when revoked, schedules another try.
     */
    private fun afterSignOutAttempt() {
        // A device no longer signed in clears all retry state, so the next revocation starts again
        // from the first pause.
        if (!store.isSignedIn) {
            revokeRetry?.cancel(); revokeRetry = null
            revokeRetries = 0
            revokeSignOutFailed = false
        } else if (!revokedRemotely) {
            startEventsIfDue()
        } else {
            revokeSignOutFailed = true
            scheduleRevokedSignOut()
        }
    }

    /**
     * Tries a revoked device's sign-out again after the next pause, while the app is in front.
     * One retry in flight at a time.
     */
    private fun scheduleRevokedSignOut() {
        // A device in the background schedules nothing; the retry resumes when the app next comes
        // to the front.
        if (!foreground) return
        // While a retry is still waiting, a further call returns without counting a try, so only
        // one retry is ever pending.
        if (revokeRetry?.isActive == true) return
        // Past the end of the list the last pause repeats: with pauses of 1000, 5000 and 30000 ms,
        // tries 1 to 3 wait those amounts and every later try waits 30000 ms. The list must hold
        // at least one pause or this index fails.
        val pause = revokeRetryPausesMs[revokeRetries.coerceAtMost(revokeRetryPausesMs.lastIndex)]
        revokeRetries++
        Log.i("ValsaLiaUI",
            "a revoked device is still signed in here; its log-out is tried again in ${pause}ms")
        revokeRetry = viewModelScope.launch { RevokedSignOutSchedule(pause, this@AppViewModel).run() }
    }

    /** Drops the pending retry and tries a revoked device's sign-out right away. */
    private fun retryRevokedSignOutNow() {
        revokeRetry?.cancel(); revokeRetry = null
        viewModelScope.launch { retryRevokedSignOut() }
    }

    internal suspend fun retryRevokedSignOut() {
        // A retry that wakes during a sign-out, after the revocation is cleared or once signed out
        // does nothing.
        if (signingOut || !revokedRemotely || !store.isSignedIn) return
        Log.i("ValsaLiaUI", "a revoked device's log-out: trying again")
        signOut()
    }

    /** Central signed this device out; it is marked revoked and logged out here too. */
    private suspend fun onRevokedRemotely() {
        if (signingOut || !store.isSignedIn) return
        // Whether the account was being deleted when the revocation came.
        val deletingRun = settings.deletingAccount || settings.deleteAnswerLost
        Journal.say(
            "ValsaLiaUI",
            "this device was signed out on Central" +
                (if (deletingRun) " while its account was being deleted" else "") +
                "; logging out here",
        )
        // Set before signOut so the flag is already in place while the sign-out runs.
        revokedRemotely = true
        // Any sign-out confirmation still open is closed.
        confirmingSignOut = false
        signOut()
        // A device whose account was being deleted does not stay marked revoked once
        // it is signed out.
        if (deletingRun && !store.isSignedIn) revokedRemotely = false
    }

    /** The servers changed: reload the list and tell the account access, unless signed out or in consent. */
    private fun onServersChangedEvent(reason: String) {
        reloadServers(reason)
        // The list reload has its own guard; this guard keeps the account access from hearing of
        // changes on sign-in, consent or during a sign-out.
        if (screen != Screen.SignIn && screen != Screen.Consent && !signingOut) {
            access.onServersChanged()
        }
    }

    internal fun reloadServers(reason: String) {
        if (screen == Screen.SignIn || screen == Screen.Consent || signingOut) return
        Log.i("ValsaLiaUI", "$reason — asking for the server list again")
        startServersLoad()
    }

    /** Pulls the settings now, unless on the sign-in or consent screen or signing out. */
    internal fun pullSettings(reason: String) {
        if (screen == Screen.SignIn || screen == Screen.Consent || signingOut) return
        settingsPulls?.now(reason)
    }

    private fun currentScreen(): Screen = when {
        // Consent is checked before sign-in, so a signed-in device without consent still lands on
        // Consent.
        !hasConsented() -> Screen.Consent
        store.isSignedIn -> Screen.Connection
        else -> Screen.SignIn
    }

    private fun refreshScreen() {
        screen = currentScreen()
        if (screen == Screen.Connection) {
            loadStoredChoices()
            loadMainScreenIfNeeded()
        }
    }

    // The cached list and the stored choices are shown at once; the main screen's load replaces
    // the list later.
    private fun loadStoredChoices() {
        servers = store.cachedServers
        selectedServerID = store.selectedServerID
        // slotChoice keeps the stored choice, while transportChoice holds what Roads.honoured
        // makes of it.
        slotChoice = store.transportChoice
        transportChoice = Roads.honoured(slotChoice)
        russianRouting = storedRussianRouting()
        resourceChecks = store.resourceChecks
    }

    fun onConsentAccepted() {
        // Outside the consent screen a tap does nothing, so consent is never accepted twice.
        if (screen != Screen.Consent) return
        ratify()
        // The update check runs once consent is given.
        update?.checkOnce()
        screen = currentScreen()
        if (screen == Screen.Connection) {
            loadStoredChoices()
            restoreAtLaunch()
            loadMainScreenIfNeeded()
            startEventsIfDue()
        }
    }

    /** Menu row tapped; the Activity launches the returned screen, if any. */
    fun onUpdateTapped(): ConnectStep = update?.onRowTapped()
        ?.let { ConnectStep.OpenScreen(it) } ?: ConnectStep.None

    fun onChooseServerClicked() { if (screen == Screen.Connection) screen = Screen.Servers }
    fun onBackFromServers() { if (screen == Screen.Servers) screen = Screen.Connection }

    fun onOpenHomeNodesClicked() {
        // The Home nodes screen opens only when a HomeNodesModel is present and it says the button
        // is shown.
        if (screen == Screen.Connection && homeNodes?.shown == true) screen = Screen.HomeNodes
    }
    fun onBackFromHomeNodes() { if (screen == Screen.HomeNodes) screen = Screen.Connection }
    fun onOpenSettingsClicked() {
        if (screen != Screen.Connection) return
        settings.onOpened()
        screen = Screen.Settings
    }
    fun onBackFromSettings() {
        if (screen != Screen.Settings) return
        settings.onClosed()
        screen = Screen.Connection
    }
    fun onOpenAddClicked() {
        if (screen == Screen.Connection) settings.add.onOpened()
    }
    /** The Sharing section's switch: resource checks on or off, kept in the store. */
    fun onResourceChecksChanged(on: Boolean) {
        store.resourceChecks = on
        resourceChecks = on
    }

    /**
     * Loads what the Connection screen needs: the server list once, Central's settings as it
     * appears, the account once, the first account read time and the home nodes once.
     */
    private fun loadMainScreenIfNeeded() {
        loadServersIfNeeded()
        settingsPulls?.appeared()
        settings.loadAccountOnce()
        // Only the first read time is kept; later visits to the Connection screen do not move it.
        if (accountReadAt == null) accountReadAt = elapsedRealtime()
        homeNodes?.loadOnce()
    }

    private fun loadServersIfNeeded() {
        // Never reset here, so this loads the list once per ViewModel; later loads go through
        // reloadServers or pullTheList.
        if (serversRequested) return
        serversRequested = true
        startServersLoad()
    }

    /** The Servers screen's Refresh. */
    fun onRefreshServersClicked() { pullTheList() }

    /**
     * Asks for the server list again and refreshes the home nodes and the dashboard.
     * Returns `false`, asking nothing, while signing out or once signed out.
     */
    private fun pullTheList(): Boolean {
        if (!mayLoad()) {
            Log.i("ValsaLiaUI", "a pull while the account is leaving or gone — nothing asked")
            return false
        }
        // Marks the list as pulled by hand.
        pulled = true
        startServersLoad()
        homeNodes?.onRefresh()
        dashboard?.noteListPulled()
        return true
    }

    /** Whether loading may go on: signed in and not signing out. */
    private fun mayLoad(): Boolean = !signingOut && store.isSignedIn

    fun onDashboardPulled() {
        if (!pullTheList()) return
        dashboard?.noteMainScreenPulled()
        val epoch = accountEpoch
        viewModelScope.launch {
            // The account is read again only after any running list load has finished. The epoch
            // is checked again because the join suspends.
            serversJob?.join()
            if (epoch == accountEpoch && mayLoad()) settings.readAccountAgain("the main screen was pulled down")
        }
    }

    /** Loads the server list unless a load is already running, then starts the split check. */
    private fun startServersLoad() {
        if (!mayLoad()) return
        // A finished job is replaced; only a running one blocks a new load.
        if (serversJob?.isActive == true) return
        serversJob = viewModelScope.launch {
            refreshServers()
            startSplitCheck()
        }
    }

    /** Starts a split-route check unless there is no loader or a check is already running. */
    private fun startSplitCheck() {
        if (splitRoutes == null) return
        if (splitJob?.isActive == true) return
        splitJob = viewModelScope.launch { runSplitCheck(splitRoutes) }
    }

    /** Starts the split check if needed and waits for it, at most splitCheckWaitMs. */
    private suspend fun awaitSplitCheckForRedial() {
        startSplitCheck()
        val job = splitJob ?: return
        // On timeout the check keeps running; only the wait ends.
        withTimeoutOrNull(splitCheckWaitMs) { awaitSplitCheck(job) }
    }

    /**
     * Restores the selected server from the stored pick, once the home nodes have had their first read,
     * and keeps it in the device store.
     */
    private fun restoreSelection(atLaunch: Boolean) {
        // Until the first read is done, selectedNodeID may not yet show an AI session, so
        // restoring now could pick the wrong kind of selection.
        if (homeNodes != null && !homeNodes.firstReadDone) return
        val pick = selectionToRestore(
            atLaunch = atLaunch,
            homeChosen = homeNodes?.selectedNodeID != null,
            selected = store.selectedServerID,
            lastWorking = store.lastWorkingServerID,
            servers = servers,
            restorable = restorableBy())
        if (pick == null) return
        try {
            // The store is written first, and the in-memory selection changes only if that write
            // succeeds.
            store.selectedServerID = pick
        } catch (e: DeviceStoreException) {
            Log.w(
                "ValsaLiaUI",
                "the restored pick could not be kept (" + e.javaClass.simpleName + ")")
            return
        }
        selectedServerID = pick
        Log.i(
            "ValsaLiaUI",
            "selection restored to node $pick (${if (atLaunch) "launch" else "list"})")
    }

    /**
     * Restores the selection once at launch, past the consent and sign-in screens. While the home nodes'
     * first read is pending it opens the launch gate and waits for that read instead.
     */
    internal fun restoreAtLaunch() {
        if (launchRestored) return
        // Nothing is marked done here, so a later call past these screens still restores.
        if (screen == Screen.Consent || screen == Screen.SignIn) return
        if (homeNodes != null && !homeNodes.firstReadDone) {
            // Only one waiter is started. The gate exists before it launches, so any list landing
            // meanwhile waits on it.
            if (launchRestoreWaiting) return
            launchRestoreWaiting = true
            launchRestoreGate = CompletableDeferred<Unit>()
            viewModelScope.launch {
                RestoreAtLaunchTask(homeNodes, this@AppViewModel).run()
            }
            return
        }
        launchRestored = true
        restoreSelection(true)
        // This releases list loads held at the gate. It is null when no wait was needed.
        launchRestoreGate?.complete(Unit)
    }

    /** Which servers a restored selection may point at, under the current transport and routing. */
    private fun restorableBy(): (Server) -> Boolean = restorableIn(servers,
        transportChoice,
        russianRouting,
        ownWordHeard())

    /**
     * Moves a plain-server selection to the first dialable server when the selected one is not
     * a way out under the given routing mode.
     */
    override fun moveSelectionUnder(mode: RussianRouting) {
        if (underTheAIWalk) {
            Log.i(
                "ValsaLiaUI",
                "russian routing: the session is the AI walk's — the choice is not moved under " + mode.rawValue)
            return
        }
        // A home node or home tunnel session keeps its selection whatever the routing mode.
        if (homeNodes?.selectedNodeID != null) return
        if (liveTarget() is TunnelTarget.Home) return
        val picked = selectedServerID ?: return
        if (mode.admits(servers.firstOrNull { it.id == picked }?.countryCode)) return
        // When no server is dialable, moved is null and the selection is cleared.
        val moved = servers.firstOrNull { dialable(it) }
        try {
            store.selectedServerID = moved?.id
        } catch (e: DeviceStoreException) {
            Log.w(
                "ValsaLiaUI",
                "russian routing: the moved choice could not be kept (" + e.javaClass.simpleName + ")")
            return
        }
        selectedServerID = moved?.id
        Log.i(
            "ValsaLiaUI",
            "russian routing: node $picked is not a way out under ${mode.rawValue} — " + "selection moves to ${moved?.id ?: "nothing"}")
    }

    override suspend fun refreshServers() {
        // A second call while a load is in flight returns at once instead of fetching twice.
        if (serversLoading) return
        serversLoading = true
        val epoch = accountEpoch
        // Captured before the call, so a refusal is judged against what was asked when the request
        // went out.
        val asked = access.listAsked()
        try {
            val list = guardedCentral.call { ServerFetch().fetch(it) }
            if (epoch != accountEpoch) {
                // The account changed while the list was on its way.
                Log.i("ValsaLiaUI", "a server list arrived after log-out; dropped")
                return
            }

            // A list that lands while the launch restore is still waiting is held here. Its own
            // restoreSelection(false) then runs only after the launch restore has applied its
            // pick.
            launchRestoreGate?.await()
            // The await above can suspend while the account changes, so the epoch is checked again
            // before anything is stored.
            if (epoch != accountEpoch) {
                Log.i("ValsaLiaUI", "a server list arrived after log-out; dropped")
                return
            }
            // cache the list on the device
            store.cachedServers = list
            servers = list
            restoreSelection(false)
            serversAnswered = true
            if (pulled) orderEpoch++
            serversError = null
            Log.i("ValsaLiaUI", "server list: ${list.size} servers")
            rounds?.listLanded()
            dashboard?.noteServersLanded()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops instead of being shown as a
            // list error.
            throw e
        } catch (e: CentralAccessBlocked) {
            // A known revocation blocked the call before anything was sent.
            serversError = TEXT_REVOKED_NOT_REMOVED
            Log.i("ValsaLiaUI", "server list: a known revocation blocked the call — nothing sent")
        } catch (e: Exception) {
            serversError = friendlyMessageOf(e, TEXT_SERVERS_NOT_SAVED)
            // A refusal from an earlier account's request is not reported against the current
            // account.
            if (epoch == accountEpoch) access.noteListRefusal(e, asked)
            dashboard?.noteServersFailed()
        } finally {
            // Only a load of the current account clears the loading state.
            if (epoch == accountEpoch) {
                serversLoading = false
                pulled = false
            }
        }
    }

    private fun redialLiveServer(why: String, drop: RoutingDrop?) {
        if (signingOut || connectBlocked) return
        Log.i("ValsaLiaUI", "redial: $why")
        beginPending()
        sendConnect(redial = true, drop = drop)
    }
    private fun liveNodeAdmitted(): Boolean {
        // With no live server there is nothing to judge, so the session counts as admitted. A
        // server missing from the list passes a null country to the check.
        val id = liveServerID() ?: return true
        val country = servers.firstOrNull { it.id == id }?.countryCode
        return russianRouting.admits(country)
    }
    private fun letTheSessionGo(reason: String, nothingChosen: Boolean = false) {
        Log.i(
            "ValsaLiaUI",
            "russian routing: " + (if (nothingChosen) "no node is chosen" else "no node is a way out") + " under ${russianRouting.rawValue} — the session goes down",
        )
        // The reason is set before the disconnect goes out, and is cleared again if the disconnect
        // was not sent, so no drop reason is left behind for a session that stayed up.
        routingDropReason = reason
        if (sendDisconnect() == false) routingDropReason = null
    }
    /**
     * The epoch is read before waiting on a running load, so a sign-out or account switch during
     * that wait stops a second load from being asked for an account that has left.
     */
    internal suspend fun refreshServersNow() {
        val epoch = accountEpoch
        serversJob?.takeIf { it.isActive }?.join()
        if (epoch != accountEpoch || signingOut || !store.isSignedIn) {
            Log.i("ValsaLiaUI", "server list: the account left while the list was to be read again; nothing asked")
            return
        }
        startServersLoad()
        serversJob?.join()
        // Waits a bounded time for the split-tunnel check that the fresh list may have started.
        withTimeoutOrNull(splitCheckWaitMs) { splitJob?.join() }
    }

    private fun consentStep(): ConnectStep {
        foreignVpnWatch?.noteDisplacement()
        val intent = try {
            tunnel.consentIntent()
        } catch (t: Exception) {
            Log.w("ValsaLiaUI", "VpnService.prepare threw ${t.javaClass.name}")
            failCommand(TEXT_CONSENT_UNAVAILABLE)
            return ConnectStep.None
        }
        // A null intent means no permission screen is needed, so the connect goes out at once.
        if (intent != null) return ConnectStep.AskConsent(intent)
        sendConnect()
        return ConnectStep.None
    }
    private fun sendConnect(redial: Boolean = false, drop: RoutingDrop? = null, byLaunch: Boolean = false) {
        if (connectBlocked || !hasConsented()) {
            settlePending()
            return
        }
        // Only a user's own press counts here. Redials, launch-time connects and routing drops do
        // not.
        if (!redial && !byLaunch && drop == null) access.pressed()
        if (!redial && pendingAI != null) dashboard?.stopTheSweepForADial()
        // A pending AI press wins over any chosen server or home node on a fresh connect. On a
        // redial it is passed over.
        pendingAI?.let { press ->
            if (!redial) {
                sendConnectAI(press)
                return
            }
        }
        val routingChanged = drop != null
        if (redial && routingChanged && liveTarget() is TunnelTarget.Home) dashboard?.stopTheSweepForADial()
        // When the routing mode changes, a live home session is redialed to its own node rather
        // than to the chosen one.
        if (redial && routingChanged) {
            val home = liveTarget() as? TunnelTarget.Home
            if (home != null) {
                sendRedialHome(home)
                return
            }
        }
        if (!redial && chosenHomeNode != null) dashboard?.stopTheSweepForADial()
        chosenHomeNode?.let { node ->
            if (!redial) {
                sendConnectHome(node, routingChanged = routingChanged, byLaunch = byLaunch)
                return
            }
        }
        // The live node is no longer allowed under the routing mode. The user's choice is dialed
        // fresh in its place; with no choice and a routing drop, the session is taken down. With
        // no drop, the live server is redialed as before.
        if (redial && !underTheAIWalk && !liveNodeAdmitted()) {
            if (chosenServer != null || chosenHomeNode != null) {
                sendConnect(redial = false, drop = drop)
                return
            }
            val why = drop
            if (why != null && !servers.any(::dialable)) {
                letTheSessionGo(why.noNode)
                return
            }
            if (why != null) {
                letTheSessionGo(why.nothingChosen, nothingChosen = true)
                return
            }
        }
        val serverId = if (redial) liveServerID() ?: run {
            settlePending()
            return
        } else chosenServer?.id ?: run {
            failCommand(TEXT_NO_SERVER_CHOSEN)
            return
        }
        dashboard?.stopTheSweepForADial()
        val word = if (redial) "redial" else "connect"
        // `&&` binds tighter than `||`. With the AI walk off the target is always reported. Under
        // the walk it is reported only for a fresh press with unchanged routing; for example, a
        // redial under the walk reports null.
        val press = if (!redial && !routingChanged || !underTheAIWalk) TunnelTarget.Fleet(serverId) else null
        // The send time and pending target are set before the tunnel call, so the pending timeout
        // and the dashboard both use the same sentAt.
        sentAt = clock()
        pendingTarget = TunnelTarget.Fleet(serverId)
        restartPendingTimeout()
        if (!redial) noteTheLastRequest(LastRequest.Manual(serverId))
        try {
            val asn = if (!byLaunch) dashboard?.currentASN else null
            // A launch-time connect sends no ASN and leaves no press on the dashboard.
            if (byLaunch) tunnel.connectUnpressed(serverId, asn) else tunnel.connect(serverId, redial, routingChanged, asn, sentAt)
            if (!byLaunch) dashboard?.noteConnectPressed(press, sentAt)
            Journal.say("ValsaLiaUI", "$word server=$serverId sent" + if (routingChanged) " (the routing mode changed)" else "")
        } catch (t: IllegalStateException) {
            Log.w("ValsaLiaUI", "$word server=$serverId: the start was refused (${t.javaClass.name})")
            failCommand(TEXT_NOT_IN_FOREGROUND)
        } catch (t: SecurityException) {
            Log.w("ValsaLiaUI", "$word server=$serverId: the start was refused (${t.javaClass.name})")
            failCommand(TEXT_TUNNEL_UNREACHABLE)
        }
    }
    override fun pressAI(press: AiPress): ConnectStep {
        if (commandPending || signingOut || connectBlocked) return ConnectStep.None
        Journal.say("ValsaLiaUI", "connect AI — " + walkWord(press) + if (tunnelState.claimsLiveProcess) ", the live session moves to it" else "")
        beginPending()
        pendingAI = press
        return askThenConsent()
    }
    private fun sendConnectAI(press: AiPress) {
        // The press is cleared first so a later redial does not send it again. The target stays
        // null because the walk picks the node.
        pendingAI = null
        sentAt = clock()
        pendingTarget = null
        restartPendingTimeout()
        val asn = dashboard?.currentASN
        noteTheLastRequest(
            press.country?.let { LastRequest.Country(it, asn) } ?: LastRequest.AI(asn),
        )
        try {
            press.send(asn, sentAt)
            dashboard?.noteConnectPressed(null, sentAt)
            Journal.say("ValsaLiaUI", "connect AI — ${walkWord(press)} sent")
        } catch (t: IllegalStateException) {
            Log.w("ValsaLiaUI", "connect AI: the start was refused (${t.javaClass.name})")
            failCommand(TEXT_NOT_IN_FOREGROUND)
        } catch (t: SecurityException) {
            Log.w("ValsaLiaUI", "connect AI: the start was refused (${t.javaClass.name})")
            failCommand(TEXT_TUNNEL_UNREACHABLE)
        }
    }
    private fun walkWord(press: AiPress): String =
        press.country?.let { "the walk over $it" } ?: "the AI walk"
    /**
     * Failing to keep the last request is only logged; the connect still goes ahead.
     */
    private fun noteTheLastRequest(request: LastRequest) {
        try {
            store.lastRequest = request
        } catch (t: Exception) {
            Log.w("ValsaLiaUI", "the last request was not kept (${t.javaClass.simpleName})")
        }
    }

    private fun sendConnectHome(
        node: HomeNode,
        routingChanged: Boolean = false,
        byLaunch: Boolean = false,
    ) {
        val model = homeNodes ?: run {
            failCommand(TEXT_NO_SERVER_CHOSEN)
            return
        }
        val target = TunnelTarget.Home(node.id)
        pendingTarget = target
        restartPendingTimeout()
        // Any earlier home connect is cancelled, so only one runs at a time.
        homeConnect?.cancel()
        homeConnect = viewModelScope.launch {
            SendConnectHomeTask(model, node, this@AppViewModel, target, byLaunch, routingChanged).run()
        }
    }
    private fun sendRedialHome(target: TunnelTarget.Home) {
        sentAt = clock()
        pendingTarget = target
        restartPendingTimeout()
        try {
            tunnel.connectHome(target.nodeID, redial = true, routingChanged = true, press = sentAt)
            dashboard?.noteConnectPressed(target, sentAt)
            Log.i("ValsaLiaUI", "redial ${target.word} sent (the routing mode changed)")
        } catch (t: IllegalStateException) {
            Log.w("ValsaLiaUI", "redial ${target.word}: the start was refused (${t.javaClass.name})")
            failCommand(TEXT_NOT_IN_FOREGROUND)
        } catch (t: SecurityException) {
            Log.w("ValsaLiaUI", "redial ${target.word}: the start was refused (${t.javaClass.name})")
            failCommand(TEXT_TUNNEL_UNREACHABLE)
        } catch (t: UnsupportedOperationException) {
            Log.w("ValsaLiaUI", "redial ${target.word}: this link carries no home node")
            failCommand(TEXT_TUNNEL_UNREACHABLE)
        }
    }
    /**
     * Returns true only when the disconnect was sent. Failures on a teardown the user did not ask
     * for settle quietly, with no error shown.
     */
    private fun sendDisconnect(why: SessionTeardown = SessionTeardown.ByHand): Boolean {
        sentAt = clock()
        pendingTarget = null
        restartPendingTimeout()
        val word = if (why == SessionTeardown.AccessClosed) " (the access closed)" else ""
        try {
            tunnel.disconnect(why)
            dashboard?.noteDisconnectSent(sentAt)
            Journal.say("ValsaLiaUI", "disconnect sent$word")
            return true
        } catch (t: IllegalStateException) {
            Log.w("ValsaLiaUI", "disconnect$word: the start was refused (${t.javaClass.name})")
            if (why == SessionTeardown.ByHand) failCommand(TEXT_NOT_IN_FOREGROUND) else settlePending()
        } catch (t: SecurityException) {
            Log.w("ValsaLiaUI", "disconnect$word: the start was refused (${t.javaClass.name})")
            if (why == SessionTeardown.ByHand) failCommand(TEXT_TUNNEL_UNREACHABLE) else settlePending()
        }
        return false
    }

    /**
     * While signing out, this reports success without asking the tunnel for anything.
     */
    private fun takeTheSessionDown(why: SessionTeardown): Boolean =
        if (signingOut) true else disconnect(why)
    /**
     * Applies a tunnel state report: updates the failure flag and everything that depends on the
     * state, and settles the pending press once a report newer than the press arrives.
     */
    internal fun onTunnelState(state: TunnelState, press: Long) {
        // Captured before tunnelState is overwritten, so the failure checks and the change check
        // compare against the previous state.
        val before = tunnelState
        // An error is a watched failure if the last state claimed a live process, if it answers
        // the sent press, or if it repeats an error that was already watched.
        val pressedOn = state is TunnelState.Error &&
            (before.claimsLiveProcess ||
                (commandPending && sentAt > 0 && state.since >= sentAt) ||
                (before == state && tunnelFailureWatched))
        // A disconnect with a reason counts only after a state that claimed a live process, or as
        // a repeat of an already watched disconnect with the same reason.
        val replayOrPressedOff = state is TunnelState.Disconnected &&
            !state.reason.isNullOrBlank() &&
            (before.claimsLiveProcess ||
                (before is TunnelState.Disconnected && before.reason == state.reason &&
                    tunnelFailureWatched))
        tunnelFailureWatched = pressedOn || replayOrPressedOff

        // In the foreground an error clears the tile notice.
        if (foreground && state is TunnelState.Error) cancelTileFail()
        tunnelState = state
        foreignVpnWatch?.judge()
        // Whether the new state is Connected.
        val sessionLive = state is TunnelState.Connected
        // Tell the home nodes which node the connected session belongs to and whether it is
        // used as exit.
        if (state is TunnelState.Connected) {
            state.homeNodeID?.let { nodeID ->
                homeNodes?.onSessionUp(nodeID, state.home?.exit == true)
            }
        }
        // The usage ledger sees every state.
        usage?.observe(state)
        // Repeated equal reports do not reload the surfaces.
        if (state != before) {
            // The state changed: the surfaces reload and the VPN settings hear of it.
            reloadSurfaces()
            settings.vpn.onSessionMoved()
        }
        // Read the drop reason before settlePending below clears it. It only counts for a press
        // that was sent and for a report not older than that press.
        var dropReason = routingDropReason
        if (dropReason == null || !commandPending || sentAt <= 0 || state.since < sentAt) {
            dropReason = null
        }
        // The first report newer than the press settles it.
        if (commandPending && sentAt > 0 && state.since >= sentAt) {
            settlePending()
        }
        // Clearing comes before the drop reason is set below, so an error raised by this same
        // report survives it.
        if (connectError != null && state.since >= connectErrorAt) {
            connectError = null
        }
        // Connecting is still in progress, so the drop is reported only once the press settles
        // without a session.
        if (dropReason != null && !sessionLive && state !is TunnelState.Connecting) {
            connectError = dropReason
            // Stamped with the clock, so only reports made after this moment clear it.
            connectErrorAt = clock()
        }
        dashboard?.noteTunnelWord(state, press)
        // Published last, after the local state is consistent with the new report.
        tunnelStates.value = state
    }

    /** Starts tracking a new press: clears old notices and arms the watchdog. */
    private fun beginPending() {
        connectError = null
        routingDropReason = null
        commandPending = true
        // Zero means the press has not been sent yet, and the sentAt > 0 checks keep any report
        // from settling it early.
        sentAt = 0
        pendingTarget = null
        pendingAI = null
        restartPendingTimeout()
    }

    /** Frees the button and drops everything the pending press was tracking. */
    internal fun settlePending() {
        routingDropReason = null
        commandPending = false
        sentAt = 0
        pendingTarget = null
        pendingAI = null
        pendingTimeout?.cancel()
        pendingTimeout = null
    }

    /** Restarts the watchdog that frees the button when the tunnel does not answer in time. */
    private fun restartPendingTimeout() {
        pendingTimeout?.cancel()
        pendingTimeout = viewModelScope.launch {
            delay(PENDING_TIMEOUT_MS)
            // A settled press has already cancelled this job. The check covers a press that
            // settled while the job was resuming.
            if (commandPending) {
                Log.i("ValsaLiaUI", "no answer from the tunnel within ${PENDING_TIMEOUT_MS}ms; the button is free again")
                settlePending()
            }
        }
    }

    /** Shows the error and frees the button. */
    internal fun failCommand(text: String) {
        connectError = text; connectErrorAt = clock()
        settlePending()
    }

    /** Asks for confirmation unless a sign-out or an account deletion is already running. */
    fun onSignOutClicked() {
        if (!signingOut && !settings.deletingAccount) confirmingSignOut = true
    }

    fun onSignOutDismissed() { confirmingSignOut = false }

    fun onSignOutConfirmed() {
        confirmingSignOut = false
        // Checked again because a sign-out or a deletion may have started while the dialog was
        // open.
        if (signingOut || settings.deletingAccount) return
        // Set before the launch, so a second confirm returns early.
        signingOut = true
        viewModelScope.launch {
            signOut()
            afterSignOutFromSettings()
        }
    }

    /** Signs out after an account deletion unless a sign-out is already running. */
    private suspend fun signOutAfterDelete() {
        if (signingOut) return
        signOut()
        afterSignOutFromSettings()
    }

    private fun afterSignOutFromSettings() {
        // Still signed in means the sign-out did not finish, so leave Settings for the connection
        // screen.
        if (screen == Screen.Settings && store.isSignedIn) screen = Screen.Connection
        // Still signed in: the sign-out did not finish.
        if (store.isSignedIn) dashboard?.onSignOutUnfinished(connectError)
    }

    suspend fun signOut() {
        signingOut = true
        events?.stop()
        try {
            // Stop settings rounds before anything is erased.
            settingsPulls?.stopForSignOut()
            // Take the store's hold before the stop, under NonCancellable. If
            // the lock stays busy (possibly held inside :tunnel), stop the
            // :tunnel process and try the hold once more.
            var hold = withContext(NonCancellable) { holdBeforeTheStop() }
            var tunnelDown = false
            if (hold == DeviceStore.SignOutHold.LockBusy) {
                Journal.say("ValsaLiaUI",
                    "log-out: the store's lock stays taken (a :tunnel inside it?); " +
                        "stopping :tunnel to write the hold", Log.WARN)
                withContext(NonCancellable) {
                    if (tunnel.stopTunnelProcess(tunnelKillWaitMs)) {
                        tunnelDown = true
                        // Only retried once the stop succeeded; if it fails, hold stays LockBusy
                        // and the check below ends the sign-out.
                        hold = holdBeforeTheStop()
                    }
                }
            }
            // LockBusy here means either the stop failed or the second hold still found the lock
            // taken; either way nothing has been erased yet, so returning leaves the account
            // intact.
            if (hold == DeviceStore.SignOutHold.Failed ||
                hold == DeviceStore.SignOutHold.LockBusy
            ) {
                Journal.say("ValsaLiaUI",
                    "log-out stopped: the hold could not be written ($hold); " +
                        "nothing erased", Log.WARN)
                connectError = TEXT_SIGN_OUT_FAILED
                connectErrorAt = clock()
                screen = currentScreen()
                return
            }
            // Unless :tunnel was already stopped above, the tunnel must be down
            // before anything is erased.
            if (!tunnelDown && !takeTunnelDown()) {
                Journal.say("ValsaLiaUI",
                    "log-out stopped: a :tunnel process is still there; nothing erased", Log.WARN)
                failCommand(TEXT_TUNNEL_WOULD_NOT_STOP)
                return
            }
            settlePending()
            // Cancel in-flight loads before the erase.
            serversJob?.cancel(); serversJob = null
            splitJob?.cancel(); splitJob = null
            serversLoading = false
            serversRequested = false
            // Advanced before the erase, after the loads are cancelled.
            accountEpoch++
            val emptied = withContext(NonCancellable) {
                settingsPulls?.forgetUnsent()
                emptyStore()
            }
            if (emptied) {
                // Cleared only on a full erase; a failed erase keeps the old read time.
                accountReadAt = null
            } else {
                // The store could not be emptied; the sign-out can be retried.
                connectError = TEXT_SIGN_OUT_FAILED
                connectErrorAt = clock()
                screen = currentScreen()
                return
            }
            // The journal erase, tile notice clear and account forget run only after the store was
            // emptied; any earlier return keeps them.
            Journal.eraseForSignOut()
            cancelTileFail()
            events?.reset()
            forgetAccount()
            screen = currentScreen()
            Journal.say("ValsaLiaUI", "logged out locally; signed in: ${store.isSignedIn}")
        } finally {
            // Runs on every exit, whether the sign-out finished or stopped early.
            signingOut = false
            // Settings rounds were stopped before the hold; they resume on every path, including a
            // finished sign-out.
            settingsPulls?.resume()
            afterSignOutAttempt()
        }
    }
    /**
     * Takes the store's sign-out hold on the IO dispatcher. An unexpected
     * exception reads as [DeviceStore.SignOutHold.Failed], which stops the sign-out.
     */
    private suspend fun holdBeforeTheStop(): DeviceStore.SignOutHold =
        withContext(Dispatchers.IO) {
            try {
                store.holdForSignOut()
            } catch (e: Exception) {
                // Only the exception's class name is logged.
                Log.w("ValsaLiaUI",
                    "log-out: the hold before the stop failed unexpectedly " +
                        "(${e.javaClass.simpleName})")
                // This value fails the check after the hold, so a throwing store ends the sign-out
                // with nothing erased.
                DeviceStore.SignOutHold.Failed
            }
        }

    // MARK: - Log out

    /**
     * Tear the tunnel down before anything is removed.
     *
     * The Disconnect is handed to the service first and a disconnected state
     * is waited for, up to [signOutWaitMs]. If the Disconnect cannot be handed
     * over or no answer comes in time, the `:tunnel` process is stopped
     * instead. Returns whether the tunnel is known to be down.
     */
    private suspend fun takeTunnelDown(): Boolean {
        // The time is taken before the Disconnect is sent. A tunnel state flow replays its current
        // value, so without the changedAt filter an old disconnected state would end the wait
        // before the service has acted.
        val askedAt = clock()
        if (sendDisconnect()) {
            val disconnected =
                withTimeoutOrNull(signOutWaitMs) {
                    tunnelStates.first { state -> state.isTunnelDown(askedAt) }
                }
            // A null result means the wait ran out, not that the tunnel reported something else.
            if (disconnected != null) return true
            Journal.say(
                tag = "ValsaLiaUI",
                text = "log-out: no disconnected state within ${signOutWaitMs}ms; stopping :tunnel",
                priority = Log.WARN,
            )
        } else {
            Journal.say(
                tag = "ValsaLiaUI",
                text = "log-out: the disconnect could not be handed over; stopping :tunnel",
                priority = Log.WARN,
            )
        }
        // Both fallback paths end here, so the result reflects only whether the process stop
        // succeeded.
        return tunnel.stopTunnelProcess(tunnelKillWaitMs)
    }

    /**
     * Empty the store, retrying once against a failure. Returns false if
     * both attempts failed.
     */
    private fun emptyStore(): Boolean {
        // There are exactly two attempts. The first success returns at once, and only a second
        // failure reaches the false below.
        for (attempt in 1..2)
            try {
                store.signOut()
                return true
            } catch (e: Exception) {
                Log.w(
                    "ValsaLiaUI",
                    "log-out: emptying the store failed, attempt $attempt (${e.javaClass.simpleName})",
                )
            }
        return false
    }

    /**
     * Reset every in-memory piece of account state.
     */
    private fun forgetAccount() {
        settings.forget()
        access.forget()
        homeNodes?.onSignedOut()
        dashboard?.onSignedOut()
        connectError = null
        tunnelFailureWatched = false
        servers = emptyList()
        serversAnswered = false
        selectedServerID = null
        slotChoice = TransportChoice.Auto
        transportChoice = TransportChoice.Auto
        russianRouting = RussianRouting.Everything
        resourceChecks = false
        serversError = null
        serversRequested = false

        // Typed credentials and invite fields are cleared too, so nothing from the old account is
        // left in the forms.
        code = ""
        inviteInfo = null
        inviteEmail = ""
        invitePassword = ""
        email = ""
        password = ""
        lastDoor = null
        errorMessage = null
    }

    fun onCheckCodeClicked() {
        viewModelScope.launch { checkCode() }
    }

    fun onConfirmCodeOnlyClicked() {
        viewModelScope.launch { confirmCodeOnly() }
    }

    fun onConfirmCodeFormClicked() {
        viewModelScope.launch { confirmCodeForm() }
    }

    fun onSignInWithAccountClicked() {
        viewModelScope.launch { signInWithAccount() }
    }

    /**
     * Normalizes the code field, clears the prior error, shows the "checking"
     * state during the lookup, then stores the invite info or a friendly error.
     */
    suspend fun checkCode() {
        val normalized = InviteCodeInput.normalized(code)
        // Nothing happens for a blank code, while a lookup is already running, or on the consent
        // screen.
        if (normalized.isEmpty() || checkingCode || screen == Screen.Consent) return
        lastDoor = Door.Code
        errorMessage = null
        checkingCode = true
        try {
            inviteInfo = guardedCentral.call { it.checkCode(normalized) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failed lookup surfaces a friendly message rather than the raw error.
            errorMessage = friendlyMessageOf(error)
        } finally {
            // This runs on success, failure and cancellation alike, so the checking state never
            // stays on.
            checkingCode = false
        }
    }

    /** Code-only confirmation: redeem with no credentials. */
    suspend fun confirmCodeOnly() {
        val info = inviteInfo ?: return
        // Invites that join by code alone are redeemed with an empty email and password.
        if (info.joinsByCodeAlone) redeemWithCode("", "")
    }

    /** Form confirmation: requires an email and a long-enough password. */
    suspend fun confirmCodeForm() {
        val info = inviteInfo ?: return
        // Code-only invites go through confirmCodeOnly instead, so the form path ignores them.
        if (info.joinsByCodeAlone) return
        val emailText = inviteEmail
        if (emailText.isEmpty() || !NewPassword.isLongEnough(invitePassword)) return
        redeemWithCode(emailText, invitePassword)
    }


    private suspend fun redeemWithCode(email: String, password: String) {
        val normalized = InviteCodeInput.normalized(code)
        // A code that normalizes to nothing sends no request and shows no message.
        if (normalized.isEmpty()) return
        enroll(Door.Code, email) { key, handsetId ->
            guardedCentral.call { RedeemWithCodeCall(normalized, email, password, key, this, handsetId).redeem(it) }
        }
    }

    fun backFromInviteInfo() {
        errorMessage = null
        inviteInfo = null
    }

    suspend fun signInWithAccount() {
        if (email.isEmpty() || password.isEmpty()) return
        // Captured once, so the login and the kept email use the value checked above even if the
        // field changes during the request.
        val emailValue = email
        enroll(Door.Account, emailValue) { key, handsetId ->
            guardedCentral.call { it.signInLogin(this, emailValue, key, handsetId) }
        }
    }

    /**
     * The enrolment conversation, through LoginFlow: a fresh device key,
     * the login, and only then: store the token, store the key, switch
     * screens. Any failure leaves the screen as it is, with the friendly
     * message.
     * The login is the only thing that differs between the doors, so it is
     * passed in, given the key and the handset id.
     *
     * A busy OR a consent screen showing is a guard, not only the button's
     * enabled state.
     */
    private suspend fun enroll(
        door: Door,
        email: String,
        login: suspend (key: String, handsetId: String) -> LoginResponse,
    ) {
        // Each call is guarded here, so a second tap or a call made while the consent screen shows
        // does nothing.
        if (busy) return
        if (screen == Screen.Consent) return

        lastDoor = door
        busy = true
        errorMessage = null
        try {
            val handsetId = store.handsetID()
            // Stops before a key is generated or anything is sent.
            if (handsetId == null) {
                Log.w("ValsaLiaUI", "sign-in stopped before any request: no handset id")
                errorMessage = TEXT_NO_HANDSET_ID
                return
            }
            val enrolment = LoginFlow.enroll(DeviceKeyGenerator) { key -> enrollmentLogin(login, handsetId, key) }

            // Runs before the new token and key are saved. Its own failures are logged inside and
            // never stop the saving.
            forgetUnsentAtEnrolment()
            store.saveDeviceToken(enrolment.response.deviceToken)
            store.saveWGPrivateKey(enrolment.privateKeyRaw)
            // Only after an enrolment succeeded: a typo on a failed sign-in
            // is not remembered.
            if (door == Door.Account || email.isNotEmpty()) keepTheLastEmail(email)
            settings.noteEnrolment(enrolment.response.role)
            revokedRemotely = false
            revokeSignOutFailed = false
            refreshScreen()
            startEventsIfDue()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A store failure while saving gets the saving wording. Central and network failures
            // keep their own.
            errorMessage = friendlyMessageOf(e, TEXT_SIGN_IN_NOT_SAVED)
        } finally {
            // Cleared on every exit: early return, failure and cancellation alike.
            busy = false
        }
    }

    /**
     * A failure here is logged only and does not undo a sign-in that succeeded.
     */
    private fun keepTheLastEmail(email: String) {
        try {
            store.saveLastLoginEmail(email)
        } catch (e: Exception) {
            Log.w(
                "ValsaLiaUI",
                "sign-in: the last email could not be kept (${e.javaClass.simpleName})",
            )
        }
    }

    /**
     * Enrolment forgets the settings changes that were not sent yet, with
     * their marks, and counts the settings as synced.
     * A failure is logged only: the enrolment that calls this has already
     * changed the identity, and losing the unsent count here must not be
     * reported as losing a sign-in that succeeded.
     */
    private suspend fun forgetUnsentAtEnrolment() {
        try {
            // Once the login has succeeded, the forgetting runs to completion on IO even if the
            // sign-in is cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                store.settings { current ->
                    current.forgetUnsentWithTheMarks()
                    store.settingsSynced = true
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(
                "ValsaLiaUI",
                "sign-in: the settings' unsent count could not be forgotten (${e.javaClass.simpleName})",
            )
        }
    }

    /** Any failure of this process as one friendly sentence: the typed
     *  central errors, the unreachable check, a store failure, the raw
     *  text as a last. A failed saving takes its own wording when given. */
    private fun friendlyMessageOf(e: Exception, storeText: String? = null): String = when (e) {
        is CentralClientError -> e.friendlyMessage()
        is CentralUnreachable ->
            "Can't reach ValsaLia. This network isn't answering yet. " +
            "Check the connection, then ask again."
        is DeviceStoreException -> storeText ?: CentralClientError.Transport(e.toString()).friendlyMessage()
        else -> CentralClientError.Transport(e.toString()).friendlyMessage()
    }

    // ── Members the pieces call and no piece held ───────────────
    /** The routing mode kept in the store. */
    private fun storedRussianRouting(): RussianRouting = store.russianRouting

    /** The target of the session up or on its way, if any. */
    private fun liveTarget(): TunnelTarget? = when (val s = tunnelState) {
        is TunnelState.Connected -> s.target
        is TunnelState.Connecting -> s.target
        else -> null
    }

    private fun liveServerID(): Long? = liveTarget()?.serverID

    /** Whether [server] can be dialled under the transport choice and routing mode. */
    private fun dialable(server: Server): Boolean = Roads.dialable(server, transportChoice, russianRouting)

    /** No sweep's own word is kept here: servers dialable only through their own legs pass. */
    private fun ownWordHeard(): ((Server) -> Boolean)? = null

    /** Which target a row of the list stands for. */
    fun targetFor(server: Server): TunnelTarget = TunnelTarget.Fleet(server.id)

    fun isAvailable(server: Server): Boolean = dialable(server)

    /** While the rounds run, a server with no reading yet is being measured. */
    fun isMeasuring(id: Long): Boolean =
        rounds?.shown == true && id !in pingMemory.lastMeasured && id !in pingMemory.silent

    /**
     * Connects now when the auto-connect rules allow it; [beforeDial] runs first (the launch's
     * restore). With home nodes still unread, this waits for their first read.
     */
    fun autoConnectNow(why: String, beforeDial: () -> Unit = {}) {
        val home = homeNodes
        if (home != null && !home.firstReadDone) {
            viewModelScope.launch { autoConnectWhenReady(home, this@AppViewModel, why, beforeDial) }
            return
        }
        beforeDial()
        val verdict = AutoConnect.decide(
            enabled = store.autoConnect,
            signedIn = store.isSignedIn,
            disclosureAccepted = hasConsented(),
            knownRevoke = connectBlocked,
            held = store.autoConnectHeld,
            serverChosen = hasConnectTarget,
            tunnelLive = tunnelState.claimsLiveProcess || commandPending || signingOut,
            vpnConsent = { try { tunnel.consentIntent() == null } catch (e: Exception) { false } },
        )
        Journal.say("ValsaLiaUI", "auto-connect $why: ${verdict.word}")
        if (!verdict.connects) return
        beginPending()
        sendConnect(byLaunch = true)
    }

    /** The notification permission first, when it is still to be asked; then the VPN's consent. */
    private fun askThenConsent(): ConnectStep =
        if (notifications.takeAsk()) ConnectStep.AskNotifications else consentStep()

    /** Takes the session down for [why]; true when the disconnect was sent. */
    private fun disconnect(why: SessionTeardown): Boolean {
        beginPending()
        return sendDisconnect(why)
    }

    /** The main button's Connect. */
    fun onConnectClicked(): ConnectStep {
        if (commandPending || signingOut || connectBlocked) return ConnectStep.None
        beginPending()
        return askThenConsent()
    }

    /** A server row's Connect: the server is chosen, then connected to. */
    fun onConnectClicked(id: Long, onStep: (ConnectStep) -> Unit) {
        onServerSelected(id)
        if (selectedServerID == id) onStep(onConnectClicked())
    }

    fun onDisconnectClicked() {
        if (signingOut) return
        dashboard?.noteDisconnectPressed()
        // Counted as a stop by hand, as the tile's stop is.
        sync?.noteManualStop()
        // A disconnect by hand turns auto-connect off first, so it does not dial again at once.
        settings.vpn.disconnectedByHand { disconnect(SessionTeardown.ByHand) }
    }

    /** The notification permission was answered; the VPN's consent comes next. */
    fun onNotificationsAnswered(dispatch: (ConnectStep) -> Unit): ConnectStep {
        if (!commandPending) return ConnectStep.None
        return consentStep()
    }

    /**
     * The VPN consent dialog answered. A press of this model's goes on at once; an answer no
     * press asked dials only after the hold was read as not set.
     */
    fun onConsentAnswered(ok: Boolean) {
        if (!ok) {
            settlePending()
            return
        }
        if (commandPending) consentGoesOn() else access.afterTheHold(WaitsForTheHold(this), ConsentGoesOnRef(this))
    }

    /** The consent was given: the connect goes out. */
    internal fun consentGoesOn() {
        if (!commandPending) beginPending()
        sendConnect()
    }

    fun onConsentUnavailable() = failCommand(TEXT_CONSENT_UNAVAILABLE)

    fun onConsentLauncherGone() = settlePending()

    fun onRetryFirstLoadClicked() {
        serversError = null
        startServersLoad()
        settings.reloadAccount()
    }

    /** A row was tapped: the server becomes the choice, kept in the store. */
    fun onServerSelected(id: Long) {
        if (signingOut || servers.none { it.id == id }) return
        try {
            store.selectedServerID = id
        } catch (e: DeviceStoreException) {
            Log.w("ValsaLiaUI", "the chosen server could not be kept (${e.javaClass.simpleName})")
            return
        }
        homeNodes?.onClearSelection()
        selectedServerID = id
    }

    /** A home node picked on the home list (once unlocked) becomes the choice. */
    fun pickHomeNode(node: HomeNode) {
        homeNodes?.onSelect(node)
    }

    fun onServerSortChosen(kind: ServerOrder.Kind) {
        serverSort = kind
        sorting?.write(kind)
    }

    /** The transport picker's choice, kept in the store; the session redials on it when up. */
    fun onTransportChosen(choice: TransportChoice) {
        if (choice == slotChoice) return
        try {
            store.transportChoice = choice
        } catch (e: DeviceStoreException) {
            Log.w("ValsaLiaUI", "the transport could not be kept (${e.javaClass.simpleName})")
            return
        }
        slotChoice = choice
        transportChoice = Roads.honoured(choice)
        if (tunnelUp && !commandPending) redialLiveServer("the transport changed", null)
    }
}
