package com.valsalia.android.ui

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.brand.RAIL_GLYPH_TOUCH
import com.valsalia.android.ui.brand.heroRing
import com.valsalia.android.ui.home.BetaHomeNodesUi
import com.valsalia.android.ui.session.FleetFace
import com.valsalia.android.ui.settings.AddSheet
import com.valsalia.android.ui.update.UpdateState

private const val INERT_ORB_ALPHA = 0.55f

private const val TICK_MS = 1000L

const val TEXT_NOT_ANSWERING = "Not answering"

const val TEXT_NOTHING_TO_CONNECT = "Nothing to connect to yet"

const val TEXT_ALWAYS_ON = "Always-on VPN is on. It is turned off in Android's VPN settings."

private const val WAITING_ORB_WORD = "reconnecting, waiting for network"

private val STEADY_WORDS = HeroWords(" ", null, " ", " \n ", " \n \n ")

private val RAIL_WIDTH = RAIL_GLYPH_TOUCH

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
        verdict = viewModel.foreignVpn,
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
    val servers = viewModel.serversLoading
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
        servers,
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
