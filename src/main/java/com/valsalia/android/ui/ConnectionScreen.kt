package com.valsalia.android.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.valsalia.android.R
import com.valsalia.android.tunnel.TunnelPlan
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.android.ui.access.AccessBanner
import com.valsalia.android.ui.access.rememberAccessNow
import com.valsalia.android.ui.brand.BrandMarkOrb
import com.valsalia.android.ui.brand.BrandWordmark
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.brand.OrbGeometry
import com.valsalia.android.ui.brand.OrbMark
import com.valsalia.android.ui.brand.RAIL_GLYPH_TOUCH
import com.valsalia.android.ui.brand.WordmarkSize
import com.valsalia.android.ui.brand.brandHeaderAir
import com.valsalia.android.ui.brand.heroRing
import com.valsalia.android.ui.brand.orbMark
import com.valsalia.android.ui.components.NodeCard
import com.valsalia.android.ui.components.flaggedText
import com.valsalia.android.ui.firstload.FirstLoad
import com.valsalia.android.ui.firstload.FirstLoadPlate
import com.valsalia.android.ui.home.BetaHomeNodesUi
import com.valsalia.android.ui.home.HomeSessionNaming
import com.valsalia.android.ui.session.FleetFace
import com.valsalia.android.ui.session.FleetWords
import com.valsalia.android.ui.settings.AddSheet
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.android.ui.update.UpdateRow
import com.valsalia.android.ui.update.UpdateState
import com.valsalia.core.logic.AccountPlan
import com.valsalia.core.logic.FleetSessionReport
import com.valsalia.core.logic.ForeignVPN
import com.valsalia.core.logic.SessionDesk
import com.valsalia.core.logic.SessionWord
import com.valsalia.core.models.AccessStatus
import com.valsalia.core.models.HomeOutcome
import com.valsalia.core.models.Server
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private const val INERT_ORB_ALPHA = 0.55f

private const val TICK_MS = 1000L

const val TEXT_NOT_ANSWERING = "Not answering"

const val TEXT_NOTHING_TO_CONNECT = "Nothing to connect to yet"

const val TEXT_ALWAYS_ON = "Always-on VPN is on. It is turned off in Android's VPN settings."

private const val WAITING_ORB_WORD = "reconnecting, waiting for network"

private val STEADY_WORDS = HeroWords(" ", null, " ", " \n ", " \n \n ")

private val RAIL_GAP = 8.dp

// Invisible text that is also hidden from accessibility services.
private val HIDDEN_TEXT = Modifier.alpha(0f).clearAndSetSemantics { }

private val HERO_WORD_SIZE = 26.sp

private val HERO_TRACKING = (-0.4).sp

private val HERO_LINE_SIZE = 16.sp

/**
 * The connection screen. Reads the [AppViewModel]'s state and forwards taps to it;
 * the connect and update taps return a [ConnectStep] that is handed to [onStep].
 * The add sheet is shown on top of the content while it is open.
 */
@Composable
fun ConnectionScreen(
    viewModel: AppViewModel,
    onStep: (ConnectStep) -> Unit,
    clock: () -> Long = System::currentTimeMillis,
    onShare: ((intro: String) -> Unit)? = null,
    onShareInvite: ((Intent) -> Unit)? = null,
) {
    val state = viewModel.tunnelState

    // A revoke/sign-out cleanup failure takes precedence over the connect error.
    val error = when {
        viewModel.revokeSignOutFailed ->
            "This device was signed out of your account, but its data could not be " +
                "removed from this phone yet. Trying again…"
        else -> viewModel.connectError
    }
    // The clock only ticks while a countdown can show (Connected or Connecting).
    val reconnectTicking = state is TunnelState.Connected || state is TunnelState.Connecting
    val reconnectNow = tickingNow(reconnectTicking, clock)
    val shownServer = viewModel.shownServer
    val shown = viewModel.shownHome
    // The home-nodes entry is only offered once the nodes model is shown.
    val homeNodesUi = BetaHomeNodesUi.takeIf { viewModel.homeNodes?.shown == true }
    val watched = viewModel.tunnelFailureWatched
    val target = heroTarget(shownServer, shown)
    // The connect target is only echoed when there is one.
    val status = statusText(
        state, error, reconnectNow, watched,
        if (viewModel.hasConnectTarget) target else null,
        foreignVpn = viewModel.foreignVpn,
        busySince = rememberBusySince(heroStatus(state, error, viewModel.tunnelFailureWatched), clock),
    )
    val button = connectButton(
        state, viewModel.commandPending, viewModel.hasConnectTarget, viewModel.signingOut,
        connectAllowed = !viewModel.connectBlocked,
    )
    val busy = FleetFace.busy(state, viewModel.commandPending)
    val commandPending = viewModel.commandPending
    val signingOut = viewModel.signingOut
    val firstLoadState = viewModel.firstLoadState
    // With no update model the content still receives a state, so it never has to handle null.
    val update = viewModel.update?.state ?: UpdateState.None

    // Keeps one function reference per viewModel, so each recomposition passes the same instance
    // on to ConnectionContent. A new viewModel gives fresh references.
    val onChooseServer = remember(viewModel) { viewModel::onChooseServerClicked }
    val onRetryFirstLoad = remember(viewModel) { viewModel::onRetryFirstLoadClicked }
    val onOpenSettings = remember(viewModel) { viewModel::onOpenSettingsClicked }
    val onOpenAdd = remember(viewModel) { viewModel::onOpenAddClicked }
    val nodeRoutesContent: (@Composable () -> Unit)? =
        homeNodesUi?.let { ui -> { ui.Entry(viewModel::onOpenHomeNodesClicked) } }
    val routingStatus = viewModel.access.status
    val refreshing = viewModel.serversLoading
    val onRefresh = remember(viewModel) { viewModel::onDashboardPulled }
    val shownPlan = viewModel.shownPlan
    val ring = heroRing(state)

    // Arguments are passed by position, so this order must match ConnectionContent's parameters.
    // The several adjacent lambdas would still compile if two were swapped.
    ConnectionContent(
        status,
        button,
        busy,
        commandPending,
        shownServer,
        signingOut,
        firstLoadState,
        update,
        { onStep(viewModel.onUpdateTapped()) },
        { action ->
            when (action) {
                // Only Connect returns a step for onStep. Disconnect and Cancel both go straight
                // to the view model and produce none.
                ButtonAction.Connect -> onStep(viewModel.onConnectClicked())
                ButtonAction.Disconnect,
                ButtonAction.Cancel -> viewModel.onDisconnectClicked()
            }
        },
        onChooseServer,
        onRetryFirstLoad,
        onOpenSettings,
        onOpenAdd,
        shown,
        nodeRoutesContent,
        routingStatus,
        clock,
        refreshing,
        onRefresh,
        shownPlan,
        ring,
    )

    // The add sheet is emitted beside the content, not inside it.
    if (viewModel.settings.add.open) {
        AddSheet(
            viewModel.settings,
            onShare,
            onShareInvite,
        )
    }
}

/**
 * The handler that carries out each [ConnectStep] the view model asks for: permission and
 * consent requests, and system screens.
 */
@Composable
fun rememberConnectSteps(viewModel: AppViewModel): (ConnectStep) -> Unit {
    val context = LocalContext.current
    // Holds the current step handler so the launcher callbacks can reach it.
    val afterGrants = remember { arrayOfNulls<(ConnectStep) -> Unit>(1) }
    // Only RESULT_OK counts as consent; a cancel or any other result code is a refusal.
    val consentRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> viewModel.onConsentAnswered(result.resultCode == android.app.Activity.RESULT_OK) }
    // Routes through afterGrants so the view model's later steps reach the handler from the latest
    // composition rather than the one captured when this lambda was built.
    val dispatch: (ConnectStep) -> Unit = { step -> afterGrants[0]?.invoke(step) }
    // The granted flag is ignored: the view model picks the next step either way, and that step is
    // run by the current handler.
    val notificationsRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { afterGrants[0]?.invoke(viewModel.onNotificationsAnswered(dispatch)) }
    val steps: (ConnectStep) -> Unit = { step: ConnectStep ->
        when (step) {
            ConnectStep.None -> {}
            ConnectStep.AskNotifications -> try {
                notificationsRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
            } catch (e: ActivityNotFoundException) {
                // No screen can take the request, so this counts as answered and the connect flow
                // goes on instead of stalling.
                afterGrants[0]?.invoke(viewModel.onNotificationsAnswered(dispatch))
            }
            is ConnectStep.AskConsent -> try {
                consentRequest.launch(step.intent)
            } catch (e: ActivityNotFoundException) {
                viewModel.onConsentUnavailable()
            } catch (e: IllegalStateException) {
                // launch throws IllegalStateException when the launcher is not registered with a
                // live activity; the view model is told the consent cannot be asked.
                viewModel.onConsentLauncherGone()
            }
            is ConnectStep.OpenScreen -> openSystemScreen(context, step.intent)
        }
    }
    // Reassigned on every composition because the launcher callbacks are registered once and would
    // otherwise keep calling a stale handler.
    afterGrants[0] = steps
    return steps
}

/**
 * Opens an OS screen the same way the permission steps do: catch the refusal, never crash.
 */
fun openSystemScreen(context: Context, intent: Intent) {
    try {
        context.startActivity(intent)
    } catch (e: RuntimeException) {
        Log.w("ValsaLiaUI", "update: ${intent.action} did not open (${e.javaClass.simpleName})")
    }
}

private fun failureShown(
    state: TunnelState,
    screenError: String?,
    watched: Boolean,
): Boolean = when {
    // A screen error is always a failure — unless the tunnel is running or connecting.
    screenError != null
        && state !is TunnelState.Connected
        && state !is TunnelState.Connecting -> true

    // Otherwise only a watched visit shows a failure: an Error, or a Disconnected
    // carrying a reason other than the takeover warning.
    !watched -> false
    state is TunnelState.Error -> true
    state is TunnelState.Disconnected -> state.reason?.isNotBlank() == true && !isWarning(state)
    else -> false
}

internal fun heroStatus(
    state: TunnelState,
    screenError: String?,
    watched: Boolean,
): String {
    val failureShown = failureShown(state, screenError, watched)
    // With no fleet reading, a connected tunnel stuck on the network still says so.
    val position = FleetWords.orb(state, failureShown)
        ?: if (!failureShown && state is TunnelState.Connected && state.waitingForNetwork) "reconnecting, waiting for network" else null
    return SessionWord.status(
        false,
        failureShown,
        false,
        false,
        when (state) {
            is TunnelState.Connected -> SessionDesk.SystemStatus.Connected
            is TunnelState.Connecting -> SessionDesk.SystemStatus.Connecting
            is TunnelState.Disconnected, is TunnelState.Error -> SessionDesk.SystemStatus.Disconnected
        },
        position,
    )
}

/**
 * Assembles what the screen shows for the tunnel [state].
 *
 * [watched] tells whether this visit watched the tunnel: only then does a tunnel that went
 * down show its reason or the takeover warning.
 */
internal fun statusText(
    state: TunnelState,
    screenError: String?,
    now: Long,
    watched: Boolean = false,
    /** The chosen target, named while the tunnel is down. */
    target: String? = null,
    /** The walk's place, named while an AI fleet session runs. */
    walkPlace: String? = null,
    /** What carries the connected tunnel; it leads the subtitle. */
    transport: String? = null,
    /** Another VPN app seen on the device; its line leads the notice when present. */
    foreignVpn: ForeignVPN.Verdict = ForeignVPN.Verdict.None,
    /** When the current connect attempt went busy. Null outside an attempt. */
    busySince: Long? = null,
): StatusText {
    val heroStatus = heroStatus(state, screenError, watched)
    // Tone and screenNote key off the word "error" in the hero label, so changing that wording
    // changes both.
    val heroSaysError = heroStatus.contains("error")
    // The screen error, unless the hero line already says "error".
    val screenNote = if (screenError != null && !heroSaysError) screenError else null
    // A home error prefers the short text of its outcome and falls back to state.text when there
    // is no outcome.
    val failureDetail =
        if (state is TunnelState.Error) {
            (if (state.target is TunnelTarget.Home) state.outcome?.let { HomeOutcome(it) }?.short else null)
                ?: state.text
        } else if (state is TunnelState.Disconnected && !isWarning(state)) {
            // May be null; a reason that is only the takeover warning is left out here.
            state.reason
        } else {
            null
        }
    // A name is shown only while the tunnel is up or coming up.
    val currentName =
        when (state) {
            is TunnelState.Error -> null
            is TunnelState.Connected -> activeName(state.target, state.place, state.name)
            is TunnelState.Disconnected -> null
            is TunnelState.Connecting -> activeName(state.target, state.place, state.name)
        }
    // A stopped tunnel names the chosen target; a running AI fleet session names the walk place.
    val targetName =
        if (state is TunnelState.Disconnected || state is TunnelState.Error) {
            target
        } else if (walkPlace != null && FleetWords.fleetOf(state)?.ai == true) {
            walkPlace
        } else {
            null
        }
    val connectedState = state as? TunnelState.Connected
    // Only a connected tunnel has a subtitle. The transport comes first; the second part is the
    // screen note, else a non-blank notice, else the always-on line. When both parts are absent
    // the joined text is empty and becomes null.
    val subtitle = connectedState?.let {
        listOfNotNull(
            transport,
            screenNote ?: it.notice?.takeIf(String::isNotBlank)
                ?: if (it.alwaysOn) "Always-on VPN is on. It is turned off in Android's VPN settings." else null,
        ).joinToString(" · ").ifEmpty { null }
    }
    // A fleet peer that does not answer.
    val unreachable =
        FleetWords.fleetOf(state)
            ?.takeIf { it.phase == FleetSessionReport.Phase.NotAnswering }
            ?.let { "Not answering" }
    val pinned =
        when (state) {
            is TunnelState.Connected -> state.alwaysOn
            is TunnelState.Connecting -> state.alwaysOn
            else -> false
        }
    // This must match the reason checked by isWarning exactly, or the warning is never shown.
    val followingYourActivity = watched && isWarning(state) && !heroSaysError
    // A screen error always wins; a failure detail shows only on a watched visit, and an empty
    // string means no detail.
    val foregroundDetail = screenError ?: (if (watched) failureDetail else null) ?: ""
    val connectedSince = connectedState?.since
    // A competing VPN speaks first; otherwise the takeover warning explains itself.
    val foreignLine = foreignVpn.takeIf { it.isPresent }?.sublineText
        ?: if (followingYourActivity) "The VPN was turned off by the system or by another VPN app." else null
    return StatusText(
        status = heroStatus,
        words =
            heroWords(
                heroStatus,
                foregroundDetail,
                subtitle,
                targetName,
                currentName,
                connectedSince,
                now,
                foreignLine,
                screenNote ?: unreachable,
                busySince,
                pinned,
            ),
        tone =
            when {
                // The order sets priority: a failure outranks the takeover warning, which outranks
                // busy, which outranks up.
                heroSaysError || screenError != null -> Tone.Failed
                followingYourActivity -> Tone.Warning
                // Busy is recognised by a substring of the label, so any label containing
                // "connecting" reads as busy.
                heroStatus.contains("connecting") || heroStatus.contains("testing") -> Tone.Busy
                connectedSince != null -> Tone.Up
                else -> Tone.Idle
            },
    )
}

/**
 * The name of the place a tunnel is on: a home by its session title, anything else by
 * [placeOf].
 */
private fun activeName(target: TunnelTarget, place: String, name: String): String? =
    if (target is TunnelTarget.Home) {
        // A blank session name falls back to the place.
        HomeSessionNaming.title(name.ifBlank { place })
    } else {
        placeOf(place, name)
    }

/**
 * The place line's words — the home's title, else the server's place. `null` is nothing
 * to visit at all.
 */
internal fun heroTarget(server: Server?, home: HomeSessionNaming.ShownHome?): String? =
    home?.let { HomeSessionNaming.title(it.name) } ?: server?.let { TunnelPlan.placeOf(it) }

/**
 * The time the hero went busy, kept across recompositions.
 */
@Composable
fun rememberBusySince(status: String, clock: () -> Long): Long? {
    val local = remember { BusyClock() }
    // Gets the stored start time so the clock keeps running across recompositions instead of
    // restarting.
    val busySince = ConnectHero.busyClock(status, true, local.since, clock())
    // Written only after the composition commits, so an abandoned composition never records a
    // start time.
    SideEffect { local.since = busySince }
    return busySince
}

/**
 * Whether the tunnel went down because the system or another VPN app turned it off,
 * recognized by the reason it carries.
 */
internal fun isWarning(state: TunnelState): Boolean =
    state.let { it as? TunnelState.Disconnected }?.reason ==
        "The VPN was turned off by the system or by another VPN app."

/** [place], else [name], both trimmed; blank is treated as absent. */
private fun placeOf(place: String, name: String): String? =
    place.trim().ifEmpty { name.trim() }.ifEmpty { null }

/**
 * What the primary button shows for [state], and whether it can be pressed.
 *
 * @param pending an action is already under way
 * @param hasTarget a chosen destination exists
 * @param signingOut the account is signing out
 * @param connectAllowed connecting is allowed at all
 */
internal fun connectButton(
    state: TunnelState,
    pending: Boolean,
    hasTarget: Boolean,
    signingOut: Boolean,
    connectAllowed: Boolean = true,
): ButtonModel {
    // Pending work or a sign-out disables every button. An always-on tunnel also keeps Disconnect
    // and Cancel disabled.
    val free = !pending && !signingOut
    return when (state) {
        is TunnelState.Connected -> ButtonModel(
            label = "Disconnect",
            action = ButtonAction.Disconnect,
            enabled = free && !state.alwaysOn,
        )
        is TunnelState.Connecting -> ButtonModel(
            label = "Cancel",
            action = ButtonAction.Cancel,
            enabled = free && !state.alwaysOn,
        )
        else -> ButtonModel(
            "Connect",
            ButtonAction.Connect,
            free && hasTarget && connectAllowed,
            hasTarget,
        )
    }
}

/**
 * Default for accessClock: wall-clock milliseconds since the epoch, replaceable by passing another
 * clock.
 */
private fun connectionContentClock(): Long = System.currentTimeMillis()

/**
 * The connection screen: a [Header] above the main page. When [onRefresh] is given, the page
 * body is wrapped in a Material 3 pull-to-refresh box; otherwise it sits in a plain box.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectionContent(
    status: StatusText,
    button: ButtonModel,
    busy: Boolean,
    pending: Boolean,
    server: Server?,
    signingOut: Boolean,
    firstLoadState: FirstLoad.State,
    update: UpdateState,
    onUpdateTapped: () -> Unit,
    onButton: (ButtonAction) -> Unit,
    onChooseServer: () -> Unit,
    onRetryFirstLoad: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAdd: () -> Unit,
    home: HomeSessionNaming.ShownHome? = null,
    homeEntry: (@Composable () -> Unit)? = null,
    access: AccessStatus = AccessStatus.unlimited,
    /** Clock (ms) passed on to the main page together with [access]. */
    accessClock: () -> Long = ::connectionContentClock,
    /** Pull-to-refresh busy flag. Only used when [onRefresh] is non-null. */
    refreshing: Boolean = false,
    /** Null leaves the page body without the pull-to-refresh wrapper. */
    onRefresh: (() -> Unit)? = null,
    shownPlan: String? = null,
    ringFill: Double? = null,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Arguments are positional, so their order must follow Header's parameter order.
        Header(
            shownPlan,
            onOpenSettings,
            onOpenAdd,
            homeEntry,
            // Side and top inset only; the body below starts right under the header.
            Modifier.padding(start = 24.dp, top = 16.dp, end = 24.dp),
        )
        // weight(1f) gives the body all height left under the header, and both branches use this
        // same modifier so the layout matches with or without pull-to-refresh.
        val bodyModifier = Modifier.fillMaxWidth().weight(1f)
        // onRefresh is smart-cast to non-null inside this branch, and refreshing is only read
        // here.
        if (onRefresh != null) {
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = onRefresh,
                modifier = bodyModifier,
            ) {
                // Both branches pass MainPage the same arguments in the same order; a change to
                // one call must be made to the other.
                MainPage(
                    status, button, busy, pending, server, signingOut, firstLoadState, update,
                    onUpdateTapped, onButton, onChooseServer, onRetryFirstLoad,
                    home, access, accessClock, ringFill,
                )
            }
        } else {
            // Without a refresh callback the page body is a plain, non-pullable box.
            Box(modifier = bodyModifier, contentAlignment = Alignment.TopStart) {
                MainPage(
                    status, button, busy, pending, server, signingOut, firstLoadState, update,
                    onUpdateTapped, onButton, onChooseServer, onRetryFirstLoad,
                    home, access, accessClock, ringFill,
                )
            }
        }
    }
}

/**
 * Scrollable connection page with the top band switching on the first-load state and a bottom
 * block of update, server and build rows. Taps are reported only through the callbacks passed in.
 */
@Composable
private fun MainPage(
    status: StatusText, button: ButtonModel, busy: Boolean, pending: Boolean,
    server: Server?, signingOut: Boolean,
    firstLoadState: FirstLoad.State, update: UpdateState, onUpdateTapped: () -> Unit,
    onButton: (ButtonAction) -> Unit,
    onChooseServer: () -> Unit,
    onRetryFirstLoad: () -> Unit,
    home: HomeSessionNaming.ShownHome?,
    access: AccessStatus,
    accessClock: () -> Long,
    ringFill: Double?,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Read the viewport height here, outside the scroll: inside verticalScroll the height
        // constraint is unbounded, so maxHeight there could not serve as the minimum.
        val deck = maxHeight
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        // Minimum height = the viewport, so SpaceBetween still pins the
        // lower block to the bottom; once the content outgrows the
        // viewport, the outer column scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = deck)
                .padding(start = 24.dp, end = 24.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        // Top band: the hero once the first load is ready, the first-load
        // plate until then.
        Spacer(modifier = Modifier)
        // Every state other than Ready, including any added later, shows the plate with the retry
        // callback, so the access banner and hero never appear before the first load completes.
        when (firstLoadState) {
            FirstLoad.State.Ready -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("connection-hero"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AccessBanner(
                    access,
                    rememberAccessNow(access, accessClock),
                )
                Hero(
                    status = status, button = button, busy = busy, pending = pending,
                    onButton = onButton,
                    ringFill = ringFill,
                )
            }
            else -> FirstLoadPlate(
                firstLoadState, onRetryFirstLoad,
                Modifier.weight(1f),
            )
        }
        // Last child under SpaceBetween, so this block sits at the bottom of the viewport whenever
        // the content fits. Order from top: update row, server row, build line.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            UpdateRow(
                state = update,
                onTap = onUpdateTapped,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // The server row is disabled while signing out.
            ServerRow(server, home, !signingOut, onChooseServer)
            Spacer(modifier = Modifier.height(12.dp))
            BuildLineOnScreen()
        }
        }
        }
    }
}

/**
 * The app header: the wordmark with the plan suffix, followed by the optional
 * home entry and the add and settings buttons.
 */
@Composable
private fun Header(
    shownPlan: String?,
    onOpenSettings: () -> Unit,
    onOpenAdd: () -> Unit,
    homeEntry: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Layout(
        content = {
            Box(Modifier.brandHeaderAir(), contentAlignment = Alignment.TopStart) {
                BrandWordmark(WordmarkSize.TITLE, AccountPlan.wordmarkSuffix(shownPlan))
            }
            Row(
                Modifier.testTag("connection-header-glyphs"),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The optional home entry comes before the add button in the glyph row, so its
                // width pushes glyphsStart left.
                if (homeEntry != null) homeEntry()
                IconButton(
                    onClick = onOpenAdd,
                    modifier = Modifier.testTag("add-button"),
                ) {
                    Glyph(R.drawable.ic_ms_add, stringResource(R.string.connections_add))
                }
                IconButton(
                    onClick = onOpenSettings,
                    modifier = Modifier.testTag("settings-button"),
                ) {
                    Glyph(R.drawable.ic_ms_settings, stringResource(R.string.common_settings))
                }
            }
        },
        modifier = modifier
            .fillMaxWidth()
            .testTag("connection-header"),
        measurePolicy = remember {
            // The policy is remembered without keys. This is safe because it reads only its
            // measure arguments.
            MeasurePolicy { measurables, constraints ->
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                // The wordmark is measured first because content order decides measurable indices:
                // 0 is the wordmark box and 1 is the glyph row. Reordering the content swaps them.
                val word = measurables[0].measure(loose)
                val glyphs = measurables[1].measure(loose)
                val width = constraints.maxWidth
                val height = maxOf(word.height, glyphs.height)
                // Glyphs sit at the end; the wordmark is centred unless that overlaps them.
                val glyphsStart = width - glyphs.width
                layout(width, height) {
                    // For bar 400, word 120 and glyphs 144, glyphsStart is 256. The centred start
                    // 140 would end at 260, so the word starts at 136 instead. Both children are
                    // centred vertically in the taller height.
                    word.place(headerWordStart(width, word.width, glyphsStart), (height - word.height) / 2)
                    glyphs.place(glyphsStart, (height - glyphs.height) / 2)
                }
            }
        },
    )
}

/**
 * The build line, inside a selection container so its text can be copied.
 */
@Composable
fun BuildLineOnScreen(modifier: Modifier = Modifier) {
    SelectionContainer(modifier) {
    }
}

/**
 * Pure header horizontal math. The wordmark stays centered in the bar unless its
 * centered slot would overlap the glyphs; then its end is clamped at the glyph
 * start, i.e. start = glyphsStart - word, and the start never goes below 0.
 */
internal fun headerWordStart(bar: Int, word: Int, glyphsStart: Int): Int =
    // Centering first; an overlap with the glyphs clamps the word end to the glyph start.
    minOf((bar - word) / 2, glyphsStart - word)
        .coerceAtLeast(0)

/**
 * Hero block: the button sits centred in the hero, with optional rail columns of equal width
 * on its left and right.
 */
@Composable
fun Hero(
    status: StatusText,
    button: ButtonModel,
    busy: Boolean,
    pending: Boolean,
    onButton: (ButtonAction) -> Unit,
    leadingRail: (@Composable ColumnScope.() -> Unit)? = null,
    trailingRail: (@Composable ColumnScope.() -> Unit)? = null,
    steady: Boolean = false,
    /** Passed through to the button's ring; null when there is none. */
    ringFill: Double? = null,
) {
    // Computed once and shared by whichever branch places the button.
    val mark = orbMark(button, busy, pending, status.tone)
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Steady mode: a blank frame stacks under the live one.
        if (steady) {
            // Drawn before the live frame, so the Box layers it underneath.
            HeroFrame(STEADY_WORDS, false) {}
        }
        HeroFrame(status.words) {
            // With no rails, the button goes straight into the frame without the Row.
            if (leadingRail == null && trailingRail == null) {
                HeroButton(mark, button, onButton, ringFill)
            } else {
                // Equal-width rails and equal spacers keep the button centred.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This column is emitted even when leadingRail is null, so an empty side still
                    // takes RAIL_WIDTH and a single rail does not push the button off centre.
                    Column(
                        modifier = Modifier.width(RAIL_WIDTH),
                        verticalArrangement = Arrangement.spacedBy(RAIL_GAP),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        if (leadingRail != null) leadingRail()
                    }
                    // With equal weights, both spacers split the width left after the two rails
                    // evenly.
                    Spacer(Modifier.weight(1f))
                    HeroButton(mark, button, onButton, ringFill)
                    Spacer(Modifier.weight(1f))
                    // Emitted even when trailingRail is null, mirroring the leading column so both
                    // sides keep the same width.
                    Column(
                        modifier = Modifier.width(RAIL_WIDTH),
                        verticalArrangement = Arrangement.spacedBy(RAIL_GAP),
                        horizontalAlignment = Alignment.End,
                    ) {
                        if (trailingRail != null) trailingRail()
                    }
                }
            }
        }
    }
}

/**
 * The rail is exactly one glyph touch target wide.
 */
val RAIL_WIDTH = RAIL_GLYPH_TOUCH

/**
 * The hero region: the [orb] above the [StatusBlock], with a divider beneath. When [shown]
 * is false the region keeps its layout but is drawn fully transparent.
 */
@Composable
private fun HeroFrame(words: HeroWords, shown: Boolean = true, orb: @Composable () -> Unit) {
    // Alpha 0 hides the region but keeps its measured size, so content below does not shift when
    // it is hidden.
    Column(modifier = Modifier.fillMaxWidth().alpha(if (shown) 1f else 0f), horizontalAlignment = Alignment.CenterHorizontally) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            orb()
            Spacer(Modifier.height(18.dp))
            // The same flag goes to StatusBlock so it can react to being hidden as well.
            StatusBlock(words, shown)
        }
        HorizontalDivider()
    }
}

/**
 * Whether the hero should read as in flight: a command is pending, the tunnel is connecting,
 * or it is connected but still waiting for the network.
 */
fun heroBusy(state: TunnelState, commandPending: Boolean): Boolean =
    commandPending || state is TunnelState.Connecting ||
        (state as? TunnelState.Connected)?.waitingForNetwork == true

/**
 * The hero's one interactive surface: the orb artwork with a transparent circular control
 * laid over it, driven by [ButtonModel]. The whole orb is dimmed in the plain idle state.
 */
@Composable
private fun HeroButton(
    mark: OrbMark,
    model: ButtonModel,
    onButton: (ButtonAction) -> Unit,
    ringFill: Double? = null,
) {
    // Only a mark equal to Idle(false) is dimmed; any other Idle value stays at full alpha.
    val isIdle = mark == OrbMark.Idle(false)
    val hint = orbHint(mark, model)

    Box(
        modifier = Modifier
            .size(OrbGeometry.FRAME)
            .alpha(if (isIdle) INERT_ORB_ALPHA else 1f),
        contentAlignment = Alignment.Center,
    ) {
        BrandMarkOrb(
            mark,
            ringFill = ringFill,
        )
        // Declared after the artwork so it is drawn on top and receives the press; the circular
        // clip keeps the press indication round.
        Box(
            modifier = Modifier
                .size(OrbGeometry.BUTTON)
                .clip(CircleShape)
                .testTag("connect-button")
                .semantics {
                    contentDescription = model.label
                    // With no hint, stateDescription stays unset rather than empty.
                    if (hint != null) stateDescription = hint
                }
                .clickable(
                    enabled = model.enabled,
                    onClickLabel = model.label,
                    role = Role.Button,
                ) { onButton(model.action) },
        )
    }
}

/**
 * The orb's single-phrase hint for accessibility: an idle orb with no target to connect to
 * says so; every other state has no hint.
 */
fun orbHint(mark: OrbMark, button: ButtonModel): String? {
    val idle = mark is OrbMark.Idle
    return when {
        // Any Idle mark qualifies here, whatever its argument, so the hint can appear on an orb
        // that is not dimmed.
        idle && !button.hasTarget -> "Nothing to connect to yet"
        else -> null
    }
}

/**
 * Headline, clock, place, detail and warning, centred in one column. When [shown] is false every
 * piece is still laid out, but invisibly and without semantics or test tags.
 */
@Composable
private fun StatusBlock(words: HeroWords, shown: Boolean = true) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Chooses each piece's modifier. When hidden, every piece, the headline included, gets
    // HIDDEN_TEXT instead of its test tag, so nothing in a hidden block can be found by tag.
    val tag: (String) -> Modifier =
        if (shown) {
            // Remembered so recompositions reuse one lambda; each branch keeps its own remembered
            // slot.
            remember { { tag: String -> Modifier.testTag(tag) } }
        } else {
            remember { { _: String -> HIDDEN_TEXT } }
        }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = words.headline,
            modifier = tag("status"),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = HERO_WORD_SIZE,
            fontWeight = FontWeight.Bold,
            letterSpacing = HERO_TRACKING,
            textAlign = TextAlign.Center,
        )
        Box(contentAlignment = Alignment.Center) {
            // Reserves the clock's space whether or not a clock is showing.
            Text("0:00", HIDDEN_TEXT, style = heroClockStyle())
            // The box is at least as wide and tall as "0:00"; a longer clock widens it.
            words.clock?.let {
                Text(it, tag("status-clock"), color = muted, style = heroClockStyle())
            }
        }
        HeroRow(words.place, 1, tag("status-place"), muted)
        // The placeholder reserves only one line, so a detail that wraps to two lines makes the
        // block taller.
        HeroRow(words.detail, 2, tag("status-detail"), muted)
        // Unlike the clock and the rows, the warning reserves no space, so the block grows taller
        // when one appears.
        words.warning?.let {
            Text(
                text = it,
                modifier = tag("status-warning"),
                color = ZrPalette.current.orange,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
        }
    }
}

/**
 * One centred row of [label] with inline flags from [flaggedText], cut to [maxLines] lines with an
 * ellipsis. A hidden one-line blank keeps the row's height when [label] is empty.
 */
@Composable
private fun HeroRow(label: String, maxLines: Int, modifier: Modifier, color: Color) {
    Box(contentAlignment = Alignment.Center) {
        Text(" ", HIDDEN_TEXT, fontSize = HERO_LINE_SIZE, maxLines = 1)
        if (label.isNotEmpty()) {
            val line = flaggedText(label, HERO_LINE_SIZE)
            Text(
                text = line.text,
                modifier = modifier,
                color = color,
                fontSize = HERO_LINE_SIZE,
                textAlign = TextAlign.Center,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
                inlineContent = line.inline,
            )
        }
    }
}

/// Text style for the hero clock: bold and centred, with tabular figures
/// (`fontFeatureSettings`) so every digit keeps the same width.
@Composable
private fun heroClockStyle(): TextStyle {
    // Starting from LocalTextStyle keeps inherited settings and overrides only the ones listed
    // below.
    val base = LocalTextStyle.current
    return base.copy(
        fontSize = HERO_WORD_SIZE,
        fontWeight = FontWeight.Bold,
        fontFeatureSettings = "tnum",
        letterSpacing = HERO_TRACKING,
        textAlign = TextAlign.Center,
    )
}

/** Card showing the home node or server in use (or a prompt to choose one); tapping it calls [onClick]. */
@Composable
internal fun ServerRow(
    server: Server?,
    home: HomeSessionNaming.ShownHome?,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Taps reach onClick only while enabled is true. UI tests find this card by the "server-row"
    // tag.
    NodeCard(
        false,
        false,
        Modifier
            .fillMaxWidth()
            .testTag("server-row"),
        Modifier.clickable(enabled = enabled, onClick = onClick),
    ) {
        // weight(1f) gives the text column the space left after the trailing "Change"/chevron row.
        Column(Modifier.weight(1f)) {
            Text("Server", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            // Order matters: a home node wins over a server, so when both are non-null only the
            // home node is shown.
            when {
                home != null -> {
                    Text(HomeSessionNaming.title(home.name), color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    Text("Home node", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
                server != null -> {
                    Text(serverTitle(server), color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    // When cardCaption returns null, the second line is left out.
                    cardCaption(server)?.let {
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                }
                else -> Text("Choose a server", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // "Change" appears only once something is chosen; with nothing chosen the card already
            // reads "Choose a server". The chevron shows in every case.
            if (server != null || home != null) {
                Text("Change", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
            }
            Glyph(R.drawable.ic_ms_chevron_right, null, Modifier.size(18.dp), MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Composable that returns the current value of [clock] and refreshes it periodically while
 * [active]. The tick (every [periodMs], default 1s) makes time-derived UI re-evaluate when there
 * is no other state update.
 *
 * The polling coroutine is tied to the composition, and to the current [Lifecycle] via
 * `repeatOnLifecycle(STARTED)`: it only runs while the owner is at least STARTED and stops when it
 * drops below that, resuming on the next STARTED. `clock` is evaluated fresh when the effect
 * starts, so time-derived values re-evaluate immediately.
 */
@Composable
fun tickingNow(active: Boolean, clock: () -> Long, periodMs: Long = TICK_MS): Long {
    val nowMs = remember { mutableLongStateOf(clock()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Restarts only when active or lifecycle changes; a new clock or periodMs takes effect only
    // then.
    LaunchedEffect(active, lifecycle) {
        // Refreshes even when inactive, so the value stays current as of the last toggle.
        nowMs.longValue = clock()
        if (!active) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) {
                // Reading before the delay updates immediately on each return to STARTED, not one
                // period later.
                nowMs.longValue = clock()
                delay(periodMs)
            }
        }
    }
    return nowMs.longValue
}

/**
 * The time from [since] to [now] as h:mm:ss, never negative. Formatted with
 * [Locale.ROOT] so the digits and separators do not change with the locale.
 */
fun uptime(since: Long, now: Long): String {
    // Partial seconds are dropped, and hours are not capped: since 0 and now 3_725_000 give 3725
    // s, shown as "1:02:05", and 100 hours shows as "100:00:00".
    val clock = maxOf(0L, (now - since) / 1000)
    return String.format(Locale.ROOT, "%d:%02d:%02d", clock / 3600, clock % 3600 / 60, clock % 60)
}
