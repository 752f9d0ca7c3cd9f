package com.valsalia.android.ui

import okhttp3.OkHttpClient
import okhttp3.HttpUrl.Companion.toHttpUrl
import kotlinx.coroutines.runBlocking
import com.valsalia.stubs.central.CentralStandIn
import com.valsalia.core.client.CentralClient
import com.valsalia.android.central.CentralAccess
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import android.provider.Settings
import com.valsalia.android.App
import com.valsalia.android.central.Central
import com.valsalia.stubs.keystore.AndroidKeyStoreStandIn
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.home.HomeNodesModel
import com.valsalia.android.home.HomeTokenSeam
import com.valsalia.android.servers.PingFile
import com.valsalia.android.servers.PingRounds
import com.valsalia.android.servers.ServerSortPreference
import com.valsalia.android.servers.UsageLedgerFile
import com.valsalia.android.settings.SettingsSync
import com.valsalia.android.splitroutes.SplitRoutesLoader
import com.valsalia.android.store.HomeNodeStore
import com.valsalia.android.tunnel.PlatformDefaultRoutes
import com.valsalia.android.tunnel.TunnelInterfaceFile
import com.valsalia.android.tunnel.TunnelLink
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.consent.ConsentStore
import com.valsalia.core.config.SplitRoutesStore
import com.valsalia.core.logic.SessionTeardown
import java.io.File
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The :tunnel process is not in this JVM: a link that takes each stop as done at once. */
internal open class InstantLink : TunnelLink {
    private var state: TunnelState = TunnelState.Disconnected()
    private var told: ((TunnelState, Long) -> Unit)? = null
    override fun subscribe(onState: (TunnelState) -> Unit): AutoCloseable = subscribeWords({ s, _ -> onState(s) }, {})
    override fun subscribeWords(onWord: (TunnelState, Long) -> Unit, onLost: () -> Unit, onCarryMoved: (com.valsalia.android.tunnel.FleetSweepHands.Moved) -> Unit): AutoCloseable {
        told = onWord
        return AutoCloseable { told = null }
    }
    override fun lastKnown() = state
    override fun consentIntent(): Intent? = null
    override fun connect(serverID: Long, redial: Boolean, routingChanged: Boolean, asn: Long?) {}
    override fun disconnect(why: SessionTeardown) {
        state = TunnelState.Disconnected(since = System.currentTimeMillis())
        told?.invoke(state, 0L)
    }
    override suspend fun stopTunnelProcess(timeoutMs: Long) = true
}

/** AppViewModel as MainActivity's factory builds it, but for the parts still out of the build (the tunnel's link and tile notice, dashboard, update, surfaces). */
internal fun factoryModel(owners: ViewModelStore, key: String, tunnel: TunnelLink = InstantLink(), signOutWaitMs: Long = AppViewModel.SIGN_OUT_WAIT_MS): AppViewModel {
    val app = RuntimeEnvironment.getApplication() as App
    return ViewModelProvider(owners, viewModelFactory {
        initializer {
            AppViewModel(
                store = app.store,
                central = CentralEndpoint.access(app),
                deviceName = { deviceNameOf(app.contentResolver) },
                tunnel = tunnel,
                notifications = AndroidNotificationAsk(app),
                hasConsented = { ConsentStore.acceptedVersion(app) >= 4 },
                ratify = { ConsentStore.accept(app) },
                eventsClient = { CentralEndpoint.eventsClient(app) },
                onDoorMoved = { moved -> CentralEndpoint.onDoorMoved(app, moved) },
                rounds = PingRounds(PingFile(File(app.filesDir, "pings.json"))),
                usage = UsageLedgerFile(File(app.filesDir, "node-usage.json")),
                sorting = ServerSortPreference.of(app),
                cacheDir = app.cacheDir,
                settingsSync = { scope, central -> SettingsSync(scope = scope, store = app.store, central = central, marker = app.store) },
                homeNodes = { scope, central, plan, account ->
                    HomeTokenSeam.bridge?.let { HomeNodesModel(store = HomeNodeStore.open(app), bridge = it, central = central, scope = scope, plan = plan, account = account) }
                },
                splitRoutesLoaderMaker = { central -> SplitRoutesLoader(SplitRoutesStore(app.filesDir), app.store, central) },
                platformDefaults = PlatformDefaultRoutes.of(app),
                tunnelInterface = TunnelInterfaceFile(app.filesDir),
                signOutWaitMs = signOutWaitMs,
            )
        }
    })[key, AppViewModel::class.java]
}

/** The Central stand-in started for the app: keys in the keystore stand-in, Central's door pointed at it, this handset's id set. */
internal fun centralForTheApp(app: App): CentralStandIn {
    AndroidKeyStoreStandIn.install()
    val central = CentralStandIn.start()
    Central.debugBaseURLSource = { System.getProperty("valsalia.central.url") }
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "handset-1")
    return central
}

/** Ends what [centralForTheApp] started. */
internal fun stopCentralForTheApp(central: CentralStandIn) {
    Central.debugBaseURLSource = null
    central.stop()
}

/** Runs the main thread's work until [done], as the app's main looper would, for up to [seconds]. */
internal fun until(what: String, seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "not within $seconds s: $what" }
        // The main looper's clock follows the wall clock, so the model's waits run out in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Central's door as Anna's signed-in device has it on [central]: her login's device token on every call. */
internal fun annasAccess(central: CentralStandIn, credential: String? = null): CentralAccess {
    val url = central.baseURL.toHttpUrl()
    val token = runBlocking { CentralClient(url, null, "0.16.7", OkHttpClient(), { credential }).login("anna@valsalia.test", "anna-password", "pub", "Phone").deviceToken }
    return CentralAccess.on { CentralClient(url, token, "0.16.7", OkHttpClient(), { credential }) }
}
