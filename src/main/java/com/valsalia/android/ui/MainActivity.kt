/*
 * Hosts the app's single Compose activity. It themes the window, provides shared screen grounds,
 * and builds one AppViewModel through a factory that hands it stores, central endpoint access, the
 * tunnel link, consent checks, ping and usage files and update services. The lazy activity
 * property and the viewModel() call inside composition use the same key and the same factory, so
 * both resolve to one model held by the activity's ViewModelStore. Lifecycle callbacks pass
 * foreground and background moves to the model and to AppOnScreen, and clear tile failure notices.
 * MainRoutes then chooses between consent, sign-in and an animated stack of the main screens,
 * based on vm.screen.
 */
package com.valsalia.android.ui

import android.os.Bundle
import android.os.SystemClock
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.valsalia.android.App
import com.valsalia.android.BuildConfig
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.central.CentralEndpoint
import com.valsalia.android.home.HomeNodesModel
import com.valsalia.android.home.HomeTokenBridge
import com.valsalia.android.home.HomeTokenSeam
import com.valsalia.android.servers.PingFile
import com.valsalia.android.servers.PingRounds
import com.valsalia.android.servers.ServerSortPreference
import com.valsalia.android.servers.UsageLedgerFile
import com.valsalia.android.settings.SettingsSync
import com.valsalia.android.splitroutes.SplitRoutesLoader
import com.valsalia.android.store.HomeNodeStore
import com.valsalia.android.surfaces.AppVeto
import com.valsalia.android.surfaces.SessionSurfaces
import com.valsalia.android.tunnel.AndroidTunnelLink
import com.valsalia.android.tunnel.PlatformDefaultRoutes
import com.valsalia.android.tunnel.TileFailNotice
import com.valsalia.android.tunnel.TunnelInterfaceFile
import com.valsalia.android.ui.components.FlagPicturesFor
import com.valsalia.android.ui.consent.ConsentScreen
import com.valsalia.android.ui.consent.ConsentStore
import com.valsalia.android.ui.consent.DataDisclosure
import com.valsalia.android.ui.dashboard.BetaDashboardUi
import com.valsalia.android.ui.home.BetaHomeNodesUi
import com.valsalia.android.ui.motion.ScreenMoves
import com.valsalia.android.ui.motion.mainScreenMove
import com.valsalia.android.ui.settings.SettingsScreen
import com.valsalia.android.ui.theme.LocalScreenGrounds
import com.valsalia.android.ui.theme.ScreenGrounds
import com.valsalia.android.ui.theme.ValsaLiaTheme
import com.valsalia.android.ui.theme.systemBarsAppearance
import com.valsalia.android.ui.update.UpdateModel
import com.valsalia.android.update.ApkCheck
import com.valsalia.android.update.ApkDownload
import com.valsalia.android.update.ApkInstaller
import com.valsalia.android.update.AppOnScreen
import com.valsalia.android.update.InstallEvents
import com.valsalia.android.update.UpdateJobs
import com.valsalia.core.config.SplitRoutesStore
import com.valsalia.core.logic.AndroidRelease
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The single Activity. It wires Compose into a [ComponentActivity] and hands the display
 * to [MainRoutes].
 */
class MainActivity : ComponentActivity() {

    // Activity-scoped view model, built by [appViewModelFactory] under the same key the composition uses.
    private val viewModel: AppViewModel by lazy {
        // The key string must match the one at the viewModel() call in setContent.
        // ViewModelProvider returns the stored instance for a key if one exists, so the factory
        // runs only on first creation and the model outlives configuration changes. Whichever asks
        // first, onStart or the composition, creates it.
        ViewModelProvider(this, appViewModelFactory(application as App))
            .get("com.valsalia.android.ui.AppViewModel", AppViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the system bars.
        enableEdgeToEdge()
        // The Application is captured once for the composition lambdas, so the model's
        // dependencies are bound to the app and not to this Activity instance.
        val app = application as App
        setContent {
            // Theme follows the system setting.
            val dark = isSystemInDarkTheme()
            // Recolour the system bar icons whenever the theme flips.
            SideEffect { applySystemBars(window, dark) }
            // remember keeps one ScreenGrounds across recompositions. Screens below read it
            // through LocalScreenGrounds, and the Box reads its top colour for the full-window
            // background.
            val grounds = remember { ScreenGrounds() }
            ValsaLiaTheme(dark) {
                CompositionLocalProvider(LocalScreenGrounds provides grounds) {
                    // The grounds' top colour, if set, replaces the theme background.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(grounds.top ?: MaterialTheme.colorScheme.background),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The Surface is transparent so the Box background shows edge to edge,
                        // including behind the bars. The safeDrawing padding keeps the content
                        // itself clear of system bars and cutouts.
                        Surface(
                            modifier = Modifier
                                .fillMaxSize()
                                .windowInsetsPadding(WindowInsets.safeDrawing)
                                // Expose test tags as resource IDs for UI tests.
                                .semantics { testTagsAsResourceId = true },
                            color = Color.Transparent,
                            contentColor = MaterialTheme.colorScheme.onBackground,
                        ) {
                            // This resolves the same instance as the lazy viewModel property,
                            // because the owner is this Activity and the key is identical.
                            val vm: AppViewModel = viewModel(
                                key = "com.valsalia.android.ui.AppViewModel",
                                factory = appViewModelFactory(app),
                            )
                            // Warm up the central endpoint on every screen except consent.
                            LaunchedEffect(vm.screen) {
                                // The effect is keyed on vm.screen, so it restarts on every screen
                                // change. Going from Consent to SignIn, for example, triggers a
                                // warm-up, while nothing is warmed up before consent is accepted.
                                if (vm.screen == Screen.Consent) return@LaunchedEffect
                                CentralEndpoint.warmUp(app)
                            }
                            // The step handler is remembered against vm and passed down as onStep
                            // to every route that can start a connection.
                            val connectSteps = rememberConnectSteps(vm)
                            FlagPicturesFor {
                                MainRoutes(vm, connectSteps)
                            }
                        }
                    }
                }
            }
        }
    }

    /** Sets the status and navigation bar icon contrast for the current theme. */
    private fun applySystemBars(window: Window, dark: Boolean) {
        // A true flag here means dark icons on a light bar, so the values flip along with the dark
        // theme.
        val appearance = systemBarsAppearance(dark)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = appearance.lightStatusBars
        controller.isAppearanceLightNavigationBars = appearance.lightNavigationBars
    }

    override fun onStart() {
        super.onStart()
        // The model may ask for a system screen to be opened when the app comes to the foreground.
        viewModel.onAppForeground()?.let { openSystemScreen(this, it) }
        // Paired with AppOnScreen.stopped() in onStop, so it is signalled on each visible start
        // and stop of this Activity.
        AppOnScreen.started()
    }

    override fun onResume() {
        super.onResume()
        // Clear any tile failure notice once the app is in front.
        TileFailNotice.cancel(applicationContext)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus can come back without a new onResume, for example when the notification shade
        // closes, so the notice is cleared here too.
        if (hasFocus) TileFailNotice.cancel(applicationContext)
    }

    override fun onStop() {
        super.onStop()
        // A configuration change recreates the Activity but keeps the model.
        if (!isChangingConfigurations) viewModel.onAppBackground()
        AppOnScreen.stopped()
    }

    /** Builds the factory that wires [AppViewModel] to the app's stores and platform services. */
    private fun appViewModelFactory(app: App) = viewModelFactory {
        // The initializer runs only when the store has no model for the key. Most dependencies are
        // lambdas read on each call, so values such as the device name or consent are checked
        // fresh. hasConsented compares version numbers: an accepted version 2 against a current
        // version 3 gives false, which sends the user back to consent.
        initializer {
            val model = AppViewModel(
                store = app.store,
                central = CentralEndpoint.access(app),
                deviceName = { deviceNameOf(app.contentResolver) },
                tunnel = AndroidTunnelLink(app),
                notifications = AndroidNotificationAsk(app),
                hasConsented = { ConsentStore.acceptedVersion(app) >= DataDisclosure.currentVersion },
                ratify = { ConsentStore.accept(app) },
                eventsClient = { CentralEndpoint.eventsClient(app) },
                onDoorMoved = { moved -> CentralEndpoint.onDoorMoved(app, moved) },
                rounds = PingRounds(PingFile(File(app.filesDir, "pings.json"))),
                usage = UsageLedgerFile(File(app.filesDir, "node-usage.json")),
                sorting = ServerSortPreference.of(app),
                cacheDir = app.cacheDir,
                reloadSurfaces = { SessionSurfaces.reload(app) },
                cancelTileFail = { TileFailNotice.cancel(app) },
                updateModel = { downloadScope, dueCheck ->
                    updateModel(app, downloadScope, dueCheck)
                },
                settingsSync = { syncScope, central ->
                    SettingsSync(
                        scope = syncScope,
                        store = app.store,
                        central = central,
                        marker = app.store,
                    )
                },
                homeNodes = { hnScope, central, envDomain, envAccount ->
                    homeNodesModel(app, hnScope, central, envDomain, envAccount)
                },
                dashboard = { dashboardScope, central, domainId, host ->
                    BetaDashboardUi.model(app, dashboardScope, central, domainId, host)
                },
                splitRoutesLoaderMaker = { central -> splitRoutesLoader(app, central) },
                platformDefaults = PlatformDefaultRoutes.of(app),
                tunnelInterface = TunnelInterfaceFile(app.filesDir),
            )
            // The model is handed to AppVeto.follow before it is returned, so that registration
            // happens before any caller receives the model.
            AppVeto.follow(model)
            model
        }
    }

    /**
     * These builders depend only on App and not on the Activity. updateModel is private and fixes
     * the running build from VERSION_CODE, disallows cleartext downloads, runs APK checks on
     * Dispatchers.IO, and times with elapsedRealtime so wall-clock changes do not affect it.
     */
    companion object {
        /** Builds the split-routes loader over the on-disk store and the device store's stamp. */
        internal fun splitRoutesLoader(app: App, central: CentralAccess) = SplitRoutesLoader(
            store = SplitRoutesStore(app.filesDir),
            mark = app.store,
            central = central,
        )

        /** The home nodes model, or null when no home-token bridge or node store is available. */
        internal fun homeNodesModel(
            app: App,
            scope: CoroutineScope,
            central: CentralAccess,
            plan: () -> String,
            account: () -> Long?,
            store: HomeNodeStore? = HomeNodeStore.open(app),
            bridge: HomeTokenBridge? = HomeTokenSeam.bridge,
        ): HomeNodesModel? {
            // Default arguments are evaluated before the body, so HomeNodeStore.open(app) runs
            // even when the bridge is null and the method returns null. Tests can pass their own
            // store and bridge. A null from either one means the caller gets no home nodes model.
            val tokenBridge = bridge ?: return null
            val homes = store ?: return null
            // plan and account are passed as functions, so the model reads the current plan and
            // account each time rather than a snapshot.
            return HomeNodesModel(
                store = homes,
                bridge = tokenBridge,
                central = central,
                scope = scope,
                plan = plan,
                account = account,
            )
        }

        /** The update model bound to the live [app]'s installer, download and scheduling services. */
        private fun updateModel(
            app: App,
            downloadScope: CoroutineScope,
            dueCheck: suspend () -> AndroidRelease?,
        ): UpdateModel = UpdateModel(
            scope = downloadScope,
            fetch = dueCheck,
            running = BuildConfig.VERSION_CODE.toLong(),
            allowCleartext = false,
            canInstall = { ApkInstaller.canInstall(app) },
            permissionIntent = { ApkInstaller.permissionIntent(app) },
            download = { offer, onProgress ->
                ApkDownload.download(
                    ApkDownload.client(),
                    offer,
                    UpdateModel.downloadDir(app.cacheDir),
                    progress = onProgress,
                )
            },
            check = { apk, expectBuild ->
                withContext(Dispatchers.IO) { ApkCheck.check(app, apk, expectBuild) }
            },
            install = { apk -> ApkInstaller.install(app, apk) },
            session = { id -> ApkInstaller.session(app, id) },
            installEvents = InstallEvents.results,
            discard = { ApkDownload.discard(it) },
            clock = SystemClock::elapsedRealtime,
            leftWithOffer = { UpdateJobs.soon(app) },
        )
    }
}

@Composable
fun MainRoutes(
    viewModel: AppViewModel,
    onStep: (ConnectStep) -> Unit,
) {
    // Consent and SignIn are drawn directly, with no screen transition. Every other screen goes
    // through ScreenMoves, which gets the target and the mainScreenMove spec and calls the content
    // with the screen to show.
    when (viewModel.screen) {
        // Accepting calls onConsentAccepted on the model, whose change of screen recomposes this
        // when.
        Screen.Consent -> ConsentScreen(onAccept = viewModel::onConsentAccepted, readOnly = false)
        Screen.SignIn -> SignInScreen(viewModel)
        else -> ScreenMoves(
            target = viewModel.screen,
            move = ::mainScreenMove,
            modifier = Modifier.fillMaxSize(),
        ) { shown ->
            MainStack(shown = shown, viewModel = viewModel, onStep = onStep)
        }
    }
}

@Composable
fun MainStack(
    shown: Screen,
    viewModel: AppViewModel,
    onStep: (ConnectStep) -> Unit,
) {
    // Maps a shown screen to its route. Every route except Settings also gets onStep so it can
    // drive connect steps.
    when (shown) {
        Screen.Connection -> MainScreenRoute(viewModel, onStep)
        Screen.Servers -> ServersScreen(viewModel, onStep)
        Screen.Settings -> SettingsScreen(viewModel)
        Screen.HomeNodes -> HomeNodesRoute(viewModel, onStep)
        // MainRoutes handles these two before ScreenMoves, so they render nothing here.
        Screen.Consent, Screen.SignIn -> {}
    }
}

@Composable
fun MainScreenRoute(
    viewModel: AppViewModel,
    onStep: (ConnectStep) -> Unit,
) {
    // The connection screen is drawn entirely by the dashboard root, with the shared model and
    // step handler.
    BetaDashboardUi.Root(viewModel = viewModel, onStep = onStep)
}

@Composable
fun HomeNodesRoute(
    viewModel: AppViewModel,
    onStep: (ConnectStep) -> Unit,
) {
    // The home nodes screen is drawn by the home nodes UI, with the shared model and step handler.
    BetaHomeNodesUi.Screen(viewModel = viewModel, onStep = onStep)
}
