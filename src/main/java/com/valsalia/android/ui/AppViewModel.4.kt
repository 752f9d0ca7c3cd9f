package com.valsalia.android.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.home.HomeNodesModel
import com.valsalia.android.servers.PingRounds
import com.valsalia.android.splitroutes.SplitRoutesLoader
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.store.DeviceStoreException
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.android.ui.dashboard.DashboardHost
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.models.Server
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class AppViewModel(private val splitCheckWaitMs: Long) : ViewModel() {
    private val store: DeviceStore = SdkEnvironment.store
    private val homeNodes: HomeNodesModel? = SdkEnvironment.homeNodesModel
    val pins = AppGraph.AppGraph.homePinModel
    private val splitRoutes: SplitRoutesLoader? = AppGraph.AppGraph.splitRoutesLoader
    private val pings: PingRounds? = SdkEnvironment.pingRounds

    private val guardedCentral = CentralAccess(
        SdkEnvironment.authCoordinator, CoordinatorBackedCentralCalls())

    private val access = AccountAccess(
        SdkEnvironment.authCoordinator,
        guardedCentral,
        SdkEnvironment.endSession,
        settings::readAccountAgain,
        { ahead -> guardedCentral.check(ahead) { it } },
        { confirmedSignOut = it },
        { current(SdkEnvironment.store.accountID) },
        { screen != Screen.SignIn },
        { screen = Screen.SignIn },
        { screen != Screen.SignIn })
    private var serversJob: Job? = null
    private var splitJob: Job? = null
    // Loads started under another account epoch drop their result.
    private var accountEpoch = 0
    private var confirmedSignOut = false
    // Set when the list was pulled down; the landing list then bumps the order epoch.
    private var pulled = false
    private val dashboard: DashboardHost? = if (AppGraph.AppGraph.dashboardVisibility != null) DashboardHost(AppGraph.AppGraph.dashboardVisibility, pins) else null

    internal var launchRestored = false
    internal var launchRestoreWaiting = false
    internal var launchRestoreGate: CompletableDeferred<Unit>? = null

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
        withTimeoutOrNull(splitCheckWaitMs) { job.join() }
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
            aiSessionLoading = homeNodes?.selectedNodeID != null,
            stored = store.selectedServerID,
            preferred = store.lastWorkingServerID,
            servers = servers,
            canUse = restorableBy())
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
                restoreAtLaunchWhenRead(homeNodes)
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
    private fun moveSelectionUnder(mode: RussianRouting) {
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

    suspend fun refreshServers() {
        // A second call while a load is in flight returns at once instead of fetching twice.
        if (serversLoading) return
        serversLoading = true
        val epoch = accountEpoch
        // Captured before the call, so a refusal is judged against what was asked when the request
        // went out.
        val asked = access.listAsked()
        try {
            val list = guardedCentral.call { fetchedServers() }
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
            setServersAnswered(true)
            if (pulled) orderEpoch++
            serversError = null
            Log.i("ValsaLiaUI", "server list: ${list.size} servers")
            pings?.listLanded()
            dashboard?.noteServersLanded()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops instead of being shown as a
            // list error.
            throw e
        } catch (e: CentralAccessBlocked) {
            // A known revocation blocked the call before anything was sent.
            serversError = "This device was signed out of your account, but its data could not be removed from this phone yet. Trying again…"
            Log.i("ValsaLiaUI", "server list: a known revocation blocked the call — nothing sent")
        } catch (e: Exception) {
            serversError = friendlyMessageOf(e, "Couldn't save the server list on this device. Try again.")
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

}
