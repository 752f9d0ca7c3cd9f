package com.valsalia.android.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valsalia.android.home.HomeNodesModel
import com.valsalia.android.servers.UsageLedgerFile
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.tunnel.ForeignVpnWatch
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.android.ui.dashboard.AiPress
import com.valsalia.android.ui.dashboard.DashboardHost
import com.valsalia.android.ui.settings.SettingsModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// How the tunnel state is applied, the timing of pending commands and the sign-out flow.
// Members used here and declared elsewhere in the class:
//   var screen: Screen (private set)
//   var tunnelState: TunnelState (private set)
//   var connectError: String? (private set)
//   var commandPending: Boolean (private set)
//   var tunnelFailureWatched: Boolean (private set)
//   var confirmingSignOut: Boolean (private set)
//   var signingOut: Boolean (private set)
//   suspend fun signOut()
class AppViewModel(
    private val store: DeviceStore,
    internal val clock: () -> Long,
    private val usage: UsageLedgerFile?,
    private val reloadSurfaces: () -> Unit,
    private val clearTileNotice: () -> Unit,
    private val tunnelStates: MutableStateFlow<TunnelState>,
    private val settings: SettingsModel,
    private val homeNodes: HomeNodesModel?,
    private val dashboard: DashboardHost?,
    private val foreignVpnWatch: ForeignVpnWatch?,
) : ViewModel() {

    /** When the current press went to the tunnel: nothing older can be its answer. */
    internal var sentAt = 0L

    /** The target the pending press asked for. */
    internal var pendingTarget: TunnelTarget? = null

    /** The AI press tied to the pending command. */
    private var pendingAI: AiPress? = null

    /** Watchdog that frees the button when the tunnel stays silent. */
    private var pendingTimeout: Job? = null

    /** Reason a routing drop is reported with once the pending press settles without a session. */
    private var routingDropReason: String? = null

    /** When the current connect error was set; only newer reports clear it. */
    private var connectErrorAt = 0L

    /** How long a press waits for any sign of life before the button frees itself. */
    private val pendingTimeoutMillis = 15_000L

    private var foreground = false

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
        if (foreground && state is TunnelState.Error) clearTileNotice()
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
            delay(pendingTimeoutMillis)
            // A settled press has already cancelled this job. The check covers a press that
            // settled while the job was resuming.
            if (commandPending) {
                Log.i("ValsaLiaUI", "no answer from the tunnel within ${pendingTimeoutMillis}ms; the button is free again")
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

}
