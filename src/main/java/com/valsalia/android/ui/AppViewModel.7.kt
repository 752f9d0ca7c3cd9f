package com.valsalia.android.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import com.valsalia.android.events.EventsLoop
import com.valsalia.android.journal.Journal
import com.valsalia.android.settings.SettingsPulls
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.tunnel.TunnelLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// The sign-out flow of AppViewModel and the helper that takes the store hold
// before the stop.
// Members used here but declared elsewhere in the class:
//   private fun setScreen(value: Screen)
//   private fun setServersLoading(z: Boolean)
//   private fun setConnectError(s: String)
//   private fun setSigningOut(z: Boolean)
//   private fun afterSignOutAttempt()
//   private fun currentScreen(): Screen
//   fun settlePending()
//   fun failCommand(text: String)
//   private suspend fun takeTunnelDown(): Boolean
//   private fun emptyStore(): Boolean
//   private fun forgetAccount()
class AppViewModel(
    private val store: DeviceStore,
    private val tunnel: TunnelLink,
    private val clock: () -> Long,
    /** How long stopTunnelProcess may wait during sign-out. */
    private val tunnelKillWaitMs: Long,
    private val clearTileNotice: () -> Unit,
    private val settingsPulls: SettingsPulls?,
    private val events: EventsLoop?,
) : ViewModel() {
    private var accountReadAt: Long? = null
    /** Advanced once per account change. */
    private var accountEpoch = 0
    private var connectErrorAt: Long = 0L
    private var serversJob: Job? = null
    private var splitJob: Job? = null
    /** True after a load has been requested. */
    private var serversRequested = false
    suspend fun signOut() {
        setSigningOut(true)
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
                        "stopping :tunnel to write the hold", 5)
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
                        "nothing erased", 5)
                setConnectError(
                    "Some of this account's data could not be removed from the phone. " +
                        "Try logging out again.")
                connectErrorAt = clock()
                setScreen(currentScreen())
                return
            }
            // Unless :tunnel was already stopped above, the tunnel must be down
            // before anything is erased.
            if (!tunnelDown && !takeTunnelDown()) {
                Journal.say("ValsaLiaUI",
                    "log-out stopped: a :tunnel process is still there; nothing erased", 5)
                failCommand("The VPN could not be stopped, so this account was not " +
                    "logged out. Try again.")
                return
            }
            settlePending()
            // Cancel in-flight loads before the erase.
            serversJob?.cancel(); serversJob = null
            splitJob?.cancel(); splitJob = null
            setServersLoading(false)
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
                setConnectError(
                    "Some of this account's data could not be removed from the phone. " +
                        "Try logging out again.")
                connectErrorAt = clock()
                setScreen(currentScreen())
                return
            }
            // The journal erase, tile notice clear and account forget run only after the store was
            // emptied; any earlier return keeps them.
            Journal.eraseForSignOut()
            clearTileNotice()
            events?.reset()
            forgetAccount()
            setScreen(currentScreen())
            Journal.say("ValsaLiaUI", "logged out locally; signed in: ${store.isSignedIn}")
        } finally {
            // Runs on every exit, whether the sign-out finished or stopped early.
            setSigningOut(false)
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
}
