package com.valsalia.android.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.home.HomeNodesModel
import com.valsalia.android.journal.Journal
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.tunnel.TunnelLink
import com.valsalia.android.tunnel.TunnelState
import com.valsalia.android.ui.dashboard.DashboardHost
import com.valsalia.android.ui.settings.SettingsModel
import com.valsalia.core.config.RussianRouting
import com.valsalia.core.logic.InviteCodeInput
import com.valsalia.core.logic.NewPassword
import com.valsalia.core.logic.TransportChoice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class AppViewModel(
    private val store: DeviceStore,
    private val tunnel: TunnelLink,
    private val clock: () -> Long,
    private val signOutWaitMs: Long,
    private val tunnelKillWaitMs: Long,
    private val tunnelStates: MutableStateFlow<TunnelState>,
    private val guardedCentral: CentralAccess,
    private val access: AccountAccess,
    private val settings: SettingsModel,
    private val homeNodes: HomeNodesModel?,
    private val dashboard: DashboardHost?,
) : ViewModel() {
    private var serversRequested = false
    private var slotChoice: TransportChoice = TransportChoice.Auto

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
                    tunnelStates.first { state -> state.isDisconnected && state.changedAt >= askedAt }
                }
            // A null result means the wait ran out, not that the tunnel reported something else.
            if (disconnected != null) return true
            Journal.say(
                tag = "ValsaLiaUI",
                message = "log-out: no disconnected state within ${signOutWaitMs}ms; stopping :tunnel",
                priority = Log.WARN,
            )
        } else {
            Journal.say(
                tag = "ValsaLiaUI",
                message = "log-out: the disconnect could not be handed over; stopping :tunnel",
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
            inviteInfo = guardedCentral.call { inviteLookup(normalized) }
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

}
