package com.valsalia.android.ui

import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.servers.PingRounds
import com.valsalia.android.servers.ServerSortPreference
import com.valsalia.android.servers.UsageLedgerFile
import com.valsalia.android.store.DeviceStore
import com.valsalia.android.tunnel.DefaultRouteCalls
import com.valsalia.android.tunnel.TunnelInterfaceFile
import com.valsalia.android.tunnel.TunnelLink
import com.valsalia.android.tunnel.TunnelTarget
import com.valsalia.android.ui.dashboard.AiPress
import com.valsalia.core.logic.TransportChoice
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/**
 * Wall time and elapsed time come in as separate functions: clock defaults to
 * System.currentTimeMillis, and elapsedRealtime to SystemClock.elapsedRealtime, which keeps
 * counting through deep sleep and is not moved when the user changes the clock. Waits and pauses
 * default to the companion constants, so tests can shrink them.
 */
class AppViewModel(
    private val store: DeviceStore,
    private val unguardedCentral: CentralAccess,
    private val deviceName: () -> String,
    private val tunnel: TunnelLink,
    private val notifications: NotificationAsk,
    private val consentAccepted: () -> Boolean = { true },
    private val acceptConsent: () -> Unit = {},
    private val deviceModel: String = Build.MODEL,
    private val clock: () -> Long = System::currentTimeMillis,
    private val signOutWaitMs: Long = SIGN_OUT_WAIT_MS,
    private val tunnelKillWaitMs: Long = TUNNEL_KILL_WAIT_MS,
    onAccountChanged: ((Any?) -> Unit)? = null,
    onAccountRead: ((Any?) -> Unit)? = null,
    private val revokeRetryPausesMs: List<Long> = REVOKE_RETRY_PAUSES_MS,
    private val pings: PingRounds? = null,
    private val usage: UsageLedgerFile? = null,
    private val sortPreference: ServerSortPreference? = null,
    dataDir: File? = null,
    private val reloadSurfaces: () -> Unit = {},
    private val clearTileNotice: () -> Unit = { TileNotice.clear() },
    onSignedIn: ((Any?, Any?) -> Unit)? = null,
    onFailure: ((Any?, Any?) -> Unit)? = null,
    private val elapsedRealtime: () -> Long = SystemClock::elapsedRealtime,
    onResult: ((Any?, Any?, Any?, Any?) -> Unit)? = null,
    onUpdate: ((Any?, Any?, Any?, Any?) -> Unit)? = null,
    onTileTap: ((Any?) -> Unit)? = null,
    private val splitCheckWaitMs: Long = SPLIT_CHECK_WAIT_MS,
    routeCalls: DefaultRouteCalls? = null,
    private val foreignVpnInterface: TunnelInterfaceFile? = null,
) : ViewModel() {
    // All durations here are in milliseconds: 30 s, 15 s, 10 s, 5 s and 5 s.
    companion object {
        private const val ACCOUNT_FLOOR_MS = 30_000L

        const val PENDING_TIMEOUT_MS = 15_000L

        /**
         * This literal matches the class's full name only while package and class keep their
         * current names; a rename does not update it.
         */
        const val VIEW_MODEL_KEY = "com.valsalia.android.ui.AppViewModel"
        const val SIGN_OUT_WAIT_MS = 10_000L
        private const val TAG = "ValsaLiaUI"

        const val TEXT_CONSENT_UNAVAILABLE = "The system's VPN permission screen could not be opened. Try again."
        const val TEXT_NOT_IN_FOREGROUND = "The tunnel could not be started while ValsaLia is in the background. Open the app and try again."
        const val TEXT_NO_HANDSET_ID = "Couldn't read or save this device's ID. Try again."
        const val TEXT_NO_SERVER_CHOSEN = "Choose a server first."
        const val TEXT_REVOKED_NOT_REMOVED = "This device was signed out of your account, but its data could not be removed from this phone yet. Trying again\u2026"
        const val TEXT_REVOKED_REMOTELY = "This device was signed out of your account."
        const val TEXT_SERVERS_NOT_SAVED = "Couldn't save the server list on this device. Try again."
        const val TEXT_SIGN_IN_NOT_SAVED = "Couldn't save your sign-in on this device. Try again."
        const val TEXT_SIGN_OUT_FAILED = "Some of this account's data could not be removed from the phone. Try logging out again."
        const val TEXT_TUNNEL_UNREACHABLE = "The tunnel service could not be reached. Try again."
        const val TEXT_TUNNEL_WOULD_NOT_STOP = "The VPN could not be stopped, so this account was not logged out. Try again."

        const val TUNNEL_KILL_WAIT_MS = 5_000L

        /** Default pauses between revoke retries. */
        val REVOKE_RETRY_PAUSES_MS: List<Long> = listOf(5_000L, 10_000L, 20_000L, 40_000L, 60_000L)
        const val SPLIT_CHECK_WAIT_MS = 5_000L
    }

    private var accountEpoch = 0

    private var accountReadAt: Long? = null

    // These three are Compose state, so writes recompose whatever reads them; serversJob beside
    // them is a plain field and triggers nothing.
    private var serversLoading by mutableStateOf(false)
    private var serversError by mutableStateOf<String?>(null)
    private var serversAnswered by mutableStateOf(false)
    private var serversJob: Job? = null

    private var splitJob: Job? = null

    private var serversRequested = false

    private var connectErrorAt = 0L
    private var foreground = false
    private var launchLookedAt = false
    private var launchRestoreGate: CompletableDeferred<Unit>? = null
    private var launchRestoreWaiting = false
    private var launchRestored = false
    private var pressAskedAt: Long? = null
    private var pendingAI: AiPress? = null
    private var pendingTarget: TunnelTarget? = null
    private var pendingTimeout: Job? = null
    private var pulled = false
    private var revokeRetries = 0
    private var revokeRetry: Job? = null
    private var routingDropReason: String? = null
    private var sentAt = 0L
    private var homeConnect: Job? = null

    private var serverSort by mutableStateOf(ServerSort.COUNTRY)

    // An Int-specialised state holder, so changes recompose readers without boxing each value.
    private var orderEpoch by mutableIntStateOf(0)

    private var slotChoice: TransportChoice? = null
}
