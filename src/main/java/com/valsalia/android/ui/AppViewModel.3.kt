package com.valsalia.android.ui

import android.content.Intent
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valsalia.android.events.EventsLoop
import com.valsalia.android.home.HomeNodesModel
import com.valsalia.android.journal.Journal
import com.valsalia.android.servers.PingRounds
import com.valsalia.android.servers.UsageLedgerFile
import com.valsalia.android.settings.SettingsPulls
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.tunnel.FleetSweepHands
import com.valsalia.android.tunnel.ForeignVpnWatch
import com.valsalia.android.tunnel.Roads
import com.valsalia.android.tunnel.TunnelInterfaceFile
import com.valsalia.android.tunnel.TunnelLink
import com.valsalia.android.ui.dashboard.DashboardHost
import com.valsalia.android.ui.settings.SettingsModel
import com.valsalia.android.ui.update.UpdateModel
import com.valsalia.core.logic.ForeignVPN
import com.valsalia.core.logic.TransportChoice
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This file shows part 4 of 11 of the AppViewModel class. This part covers app
// foreground and background handling, the revoked-device sign-out retries, the
// screen navigation and the server list loading. It uses these members, declared
// in the other parts:
//   private val screenState: Screen
//   var screen: Screen
//   var servers: List<Server>
//   var selectedServerID: Long?
//   var transportChoice: TransportChoice
//   var russianRouting: RussianRouting
//   fun storedRussianRouting(): RussianRouting
//   val tunnelState: TunnelState
//   var confirmingSignOut: Boolean
//   val signingOut: Boolean
//   var revokedRemotely: Boolean
//   var revokeSignOutFailed: Boolean
//   var foreignVpn: ForeignVPN.Verdict
//   fun startServersLoad()
//   fun restoreAtLaunch()
//   fun autoConnectNow(why: String, beforeDial: () -> Unit)
//   suspend fun signOut()
class AppViewModel(
    private val store: DeviceStore,
    internal val tunnel: TunnelLink,
    private val consentAccepted: () -> Boolean,
    private val acceptConsent: () -> Unit,
    /** Pauses between log-out attempts while a revoked device keeps failing. */
    private val revokeRetryPausesMs: List<Long>,
    /** The live-ms counter; `null` leaves the connected screen plain. */
    private val pings: PingRounds? = null,
    /** The usage ledger; credited on background and when the ViewModel is cleared. */
    private val usage: UsageLedgerFile?,
    private val elapsedRealtime: () -> Long,
    /** The file read by the foreign-VPN watch; `null` reads as empty text. */
    private val foreignVpnInterface: TunnelInterfaceFile?,
    private val settingsPulls: SettingsPulls?,
    private val access: AccountAccess,
    private val settings: SettingsModel,
    private val update: UpdateModel?,
    /** The texts the Home nodes screen needs; `null` leaves the button off it. */
    private val homeNodes: HomeNodesModel? = null,
    /** The dashboard; `null` mounts none. */
    private val dashboard: DashboardHost? = null,
    /** The event loop; `null` runs none. */
    private val events: EventsLoop? = null,
    /** The foreign-VPN watch; `null` mounts none. */
    private val foreignVpnWatch: ForeignVpnWatch? = null,
    /** The tunnel subscription; it tells the dashboard of a lost tunnel or a moved carry. */
    private val tunnelSubscription: AutoCloseable? = null,
    /** The door subscription; `null` mounts none. */
    private val doorSubscription: AutoCloseable? = null,
) : ViewModel() {
    // ── Foreground wiring ───────────────────────────────────────
    private var foreground = false
    private var launchLookedAt = false
    private var pulled = false
    private var serversRequested = false
    private var accountReadAt: Long? = null
    /**
     * Assigned only in refreshScreen; reading it before then throws.
     */
    private lateinit var slotChoice: TransportChoice

    // Callbacks of the foreign-VPN watch and the subscriptions.
    private fun foreignVpnWatchTunnelState() = tunnelState
    private fun foreignVpnWatchServers() = servers
    /**
     * With no interface file the watch reads an empty string.
     */
    private fun foreignVpnWatchInterfaceText() = foreignVpnInterface?.read().orEmpty()
    private fun foreignVpnWatchLog(line: String) = Journal.say("ValsaLiaUI", line)
    private fun foreignVpnWatchVerdict(verdict: ForeignVPN.Verdict) { foreignVpn = verdict }
    private fun tunnelSubscriptionLost() { dashboard?.noteTunnelLost() }
    private fun tunnelSubscriptionMoved(moved: FleetSweepHands.Moved) = dashboard?.noteCarryMoved(moved)

    /** Answers a change on the door subscription on the ViewModel's scope. */
    private fun doorSubscriptionOpened() {
        // Launched on viewModelScope, so the screen is refreshed on the main thread and not after
        // the ViewModel is cleared.
        viewModelScope.launch {
            refreshScreen()
        }
    }

    /**
     * Leaving the ViewModel — the event loop, the counter, the dashboard, the watch and the
     * subscriptions end. A subscription that fails to close is logged.
     */
    override fun onCleared() {
        events?.stop()
        pings?.hide()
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
        val counter = pings ?: return
        if (pingsRun(screenState, foreground, store.isSignedIn)) {
            // The lambda is read on each round, so the counter always sees the current server
            // list.
            counter.show(viewModelScope) { servers }
        } else {
            counter.hide()
        }
    }

    private var revokeRetries = 0
    internal var revokeRetry: Job? = null

    /**
     * Starts the event loop when the app is in front, signed in, neither revoked nor
     * signing out, and consent is given.
     */
    private fun startEventsIfDue() {
        if (foreground && !signingOut && !revokedRemotely &&
            store.isSignedIn && consentAccepted()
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
        revokeRetry = viewModelScope.launch {
            delay(pause)
            retryRevokedSignOut()
        }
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
        !consentAccepted() -> Screen.Consent
        store.isSignedIn -> Screen.Connection
        else -> Screen.SignIn
    }

    private fun refreshScreen() {
        screen = currentScreen()
        if (screen == Screen.Connection) {
            // The cached list and the stored choices are shown at once; the load below replaces
            // the list later.
            servers = store.cachedServers
            selectedServerID = store.selectedServerID
            // slotChoice keeps the stored choice, while transportChoice holds what Roads.honoured
            // makes of it.
            slotChoice = store.transportChoice
            transportChoice = Roads.honoured(slotChoice)
            russianRouting = storedRussianRouting()
            loadMainScreenIfNeeded()
        }
    }

    fun onConsentAccepted() {
        // Outside the consent screen a tap does nothing, so consent is never accepted twice.
        if (screen != Screen.Consent) return
        acceptConsent()
        // The update check runs once consent is given.
        update?.checkOnce()
        screen = currentScreen()
        if (screen == Screen.Connection) {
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

    /**
     * Loads what the Connection screen needs: the server list once, the account once,
     * the first account read time and the home nodes once.
     */
    private fun loadMainScreenIfNeeded() {
        loadServersIfNeeded()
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

}
