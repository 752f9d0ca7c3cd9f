package com.valsalia.android.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valsalia.android.home.HomeNodesModel
import com.valsalia.android.journal.Journal
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.store.LastRequest
import com.valsalia.android.tunnel.ForeignVpnWatch
import com.valsalia.android.tunnel.TunnelLink
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.android.ui.dashboard.AiPress
import com.valsalia.android.ui.dashboard.DashboardHost
import com.valsalia.android.ui.dashboard.RoutingDrop
import com.valsalia.core.logic.SessionTeardown
import com.valsalia.core.models.HomeNode
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class AppViewModel(
    private val store: DeviceStore,
    internal val tunnel: TunnelLink,
    private val consentAccepted: () -> Boolean,
    internal val clock: () -> Long,
    private val splitCheckWaitMs: Long,
    private val access: AccountAccess,
    private val homeNodes: HomeNodesModel?,
    private val dashboard: DashboardHost?,
    private val foreignVpnWatch: ForeignVpnWatch?,
) : ViewModel() {

    private var accountEpoch = 0
    private var homeConnect: Job? = null
    private var pendingAI: AiPress? = null
    internal var pendingTarget: TunnelTarget? = null
    private var routingDropReason: String? = null
    internal var sentAt: Long = 0L
    private var serversJob: Job? = null
    private var splitJob: Job? = null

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
            failCommand("The system's VPN permission screen could not be opened. Try again.")
            return ConnectStep.None
        }
        // A null intent means no permission screen is needed, so the connect goes out at once.
        if (intent != null) return ConnectStep.AskConsent(intent)
        sendConnect()
        return ConnectStep.None
    }
    private fun sendConnect(redial: Boolean = false, drop: RoutingDrop? = null, byLaunch: Boolean = false) {
        if (connectBlocked || !consentAccepted()) {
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
            failCommand("Choose a server first.")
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
            failCommand("The tunnel could not be started while ValsaLia is in the background. Open the app and try again.")
        } catch (t: SecurityException) {
            Log.w("ValsaLiaUI", "$word server=$serverId: the start was refused (${t.javaClass.name})")
            failCommand("The tunnel service could not be reached. Try again.")
        }
    }
    private fun pressAI(press: AiPress): ConnectStep {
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
            failCommand("The tunnel could not be started while ValsaLia is in the background. Open the app and try again.")
        } catch (t: SecurityException) {
            Log.w("ValsaLiaUI", "connect AI: the start was refused (${t.javaClass.name})")
            failCommand("The tunnel service could not be reached. Try again.")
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
            failCommand("Choose a server first.")
            return
        }
        val target = TunnelTarget.Home(node.id)
        pendingTarget = target
        restartPendingTimeout()
        // Any earlier home connect is cancelled, so only one runs at a time.
        homeConnect?.cancel()
        homeConnect = viewModelScope.launch {
            connectToHome(model, node, this@AppViewModel, target, byLaunch, routingChanged)
        }
    }
    private fun sendRedialHome(target: TunnelTarget.Home) {
        sentAt = clock()
        pendingTarget = target
        restartPendingTimeout()
        try {
            tunnel.connectHome(target.nodeID, routingChanged = true, withTransportChange = true, sentAt = sentAt)
            dashboard?.noteConnectPressed(target, sentAt)
            Log.i("ValsaLiaUI", "redial ${target.word} sent (the routing mode changed)")
        } catch (t: IllegalStateException) {
            Log.w("ValsaLiaUI", "redial ${target.word}: the start was refused (${t.javaClass.name})")
            failCommand("The tunnel could not be started while ValsaLia is in the background. Open the app and try again.")
        } catch (t: SecurityException) {
            Log.w("ValsaLiaUI", "redial ${target.word}: the start was refused (${t.javaClass.name})")
            failCommand("The tunnel service could not be reached. Try again.")
        } catch (t: UnsupportedOperationException) {
            Log.w("ValsaLiaUI", "redial ${target.word}: this link carries no home node")
            failCommand("The tunnel service could not be reached. Try again.")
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
            if (why == SessionTeardown.ByHand) failCommand("The tunnel could not be started while ValsaLia is in the background. Open the app and try again.") else settlePending()
        } catch (t: SecurityException) {
            Log.w("ValsaLiaUI", "disconnect$word: the start was refused (${t.javaClass.name})")
            if (why == SessionTeardown.ByHand) failCommand("The tunnel service could not be reached. Try again.") else settlePending()
        }
        return false
    }

    /**
     * While signing out, this reports success without asking the tunnel for anything.
     */
    private fun takeTheSessionDown(why: SessionTeardown): Boolean =
        if (signingOut) true else disconnect(why)
}
