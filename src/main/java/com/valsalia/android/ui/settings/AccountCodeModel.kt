package com.valsalia.android.ui.settings

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.central.CentralUnreachable
import com.valsalia.android.ui.CentralAccessBlocked
import com.valsalia.android.ui.secret.Secret
import com.valsalia.core.client.CentralClientError
import com.valsalia.core.client.isWireFailure
import com.valsalia.core.models.DeviceListItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Reads, holds and changes the account code for the Settings screen, and reads the devices signed in
 * under the account. The code text is held only while the screen is open and is never logged; only the
 * type name of a failure is.
 *
 * Every completion is checked against the session (moved by every open and close) and the epoch (moved
 * by [forget]), so a result that arrives after its screen closed, in a later visit or after sign-out
 * never lands.
 */
class AccountCodeModel(
    private val central: CentralAccess,
    private val scope: CoroutineScope,
) {

    /** The account code, wrapped in a [Secret]. Null while unread or unavailable. */
    var code: Secret? by mutableStateOf(null)
        private set

    /** The account code could not be read or changed. */
    var unavailable: Boolean by mutableStateOf(false)
        private set

    /** Why the code is unavailable, when a reason can be given; null otherwise. */
    var unavailableReason: String? by mutableStateOf(null)
        private set

    /** The account code is being read. */
    var loading: Boolean by mutableStateOf(false)
        private set

    /** The confirmation for changing the code is showing. */
    var confirmingRotate: Boolean by mutableStateOf(false)
        private set

    /** The code change is running. */
    var rotating: Boolean by mutableStateOf(false)
        private set

    /** The devices signed in under the account. Null while unread in this visit or when the read failed. */
    var devices: List<DeviceListItem>? by mutableStateOf(null)
        private set

    /** True when the devices were read and at least one is listed. */
    val showsDevices: Boolean get() = !devices.isNullOrEmpty()

    private var open = false
    private var epoch = 0

    /**
     * Moved by every open and close, so a read that completes after its screen closed, or in a later
     * visit, never lands: its captured number no longer matches.
     */
    private var session = 0
    private var loadJob: Job? = null
    /**
     * Moved when a change starts and again when it ends, so a read begun before or during a change
     * never lands its older code. A read that took 0 is dropped once a change starts (1), and one
     * begun at 1 is dropped when the change ends (2).
     */
    private var rotations = 0
    private var devicesJob: Job? = null

    /** The screen opened: any running reads are stopped, the state is reset and the code and devices are read. */
    fun onOpened() {
        open = true
        // Moved before the new reads start, so reads from an earlier visit miss even if they
        // complete before their cancel takes effect.
        session++
        loadJob?.cancel()
        loadJob = null
        devicesJob?.cancel()
        devicesJob = null
        code = null
        devices = null
        unavailable = false
        unavailableReason = null
        confirmingRotate = false
        // rotating is kept across visits, so a change still running blocks a second confirmation
        // after the screen reopens.
        loading = false
        load()
        loadDevices()
    }

    /** The screen closed: the held code and devices are dropped and any running reads are stopped. */
    fun onClosed() {
        open = false
        session++
        loadJob?.cancel()
        loadJob = null
        devicesJob?.cancel()
        devicesJob = null
        loading = false
        code = null
        devices = null
        unavailable = false
        unavailableReason = null
        confirmingRotate = false
    }

    /** Reads the devices signed in under the account. A failed read is only logged and shows no list. */
    private fun loadDevices() {
        val session = this.session
        val epoch = this.epoch
        devicesJob = scope.launch {
            try {
                val fetched = central.call { it.myDeviceList() }
                if (session == this@AccountCodeModel.session && epoch == this@AccountCodeModel.epoch) {
                    devices = fetched
                    Log.i(TAG, "settings: the devices already signed in read (${fetched.size} device(s))")
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled read is not shown or logged as a failure.
                throw e
            } catch (e: Exception) {
                // A failure leaves devices null, so showsDevices stays false and no list is shown.
                if (session == this@AccountCodeModel.session && epoch == this@AccountCodeModel.epoch) {
                    Log.w(TAG, "settings: the devices already signed in could not be read (${e.javaClass.simpleName})")
                }
            }
        }
    }

    /** Reads the code again after a failure. */
    fun onTryAgain() {
        // The !loading guard keeps a second read from starting while one is still running.
        if (open && !loading) {
            unavailable = false
            unavailableReason = null
            load()
        }
    }

    private fun load() {
        loading = true
        val session = this.session
        val rotations = this.rotations
        val epoch = this.epoch
        loadJob = scope.launch {
            try {
                // Only the type name of a failure is logged, never the code.
                val fetched = central.call { it.accountCode() }
                if (session == this@AccountCodeModel.session &&
                    rotations == this@AccountCodeModel.rotations &&
                    epoch == this@AccountCodeModel.epoch) {
                    code = Secret(fetched)
                    unavailable = false
                    unavailableReason = null
                    Log.i(TAG, "settings: the account code read")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (session == this@AccountCodeModel.session &&
                    rotations == this@AccountCodeModel.rotations &&
                    epoch == this@AccountCodeModel.epoch) {
                    unavailable = true
                    unavailableReason = roadReason(e)
                    Log.w(TAG, "settings: the account code could not be read (${e.javaClass.simpleName})")
                }
            } finally {
                // Not gated on rotations, so a read dropped by a change still clears loading and
                // the code can be asked for again.
                if (session == this@AccountCodeModel.session && epoch == this@AccountCodeModel.epoch)
                    loading = false
            }
        }
    }

    /** A new code was asked for: the confirmation opens, but only once there is a code to change. */
    fun onNewCodeClicked() {
        // Needs a shown code, so a change is never offered while the code is unread or after a
        // failed change dropped it.
        if (open && code != null && !rotating && !confirmingRotate) confirmingRotate = true
    }

    /** The confirmation was dismissed. */
    fun onRotateDismissed() {
        confirmingRotate = false
    }

    /**
     * The change was confirmed: the code is changed and, while the screen is open, the new code replaces
     * the old one. On failure the shown code is dropped and the reason shown. A change that is already
     * running, or that was not confirmed, does nothing.
     */
    fun onRotateConfirmed() {
        if (!confirmingRotate || rotating) return
        confirmingRotate = false
        rotating = true
        rotations++
        val epoch = this.epoch
        scope.launch {
            try {
                // Only the type name of a failure is logged, never the code.
                val fresh = central.call { it.rotateAccountCode() }
                // Checked against the epoch only, not the session. The new code is the account's
                // current one, so it still lands if the screen was closed and opened again
                // meanwhile, provided it is open now.
                if (epoch == this@AccountCodeModel.epoch) {
                    Log.i(TAG, "settings: the account code was changed")
                    if (open) {
                        code = Secret(fresh)
                        unavailable = false
                        unavailableReason = null
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (epoch == this@AccountCodeModel.epoch) {
                    Log.w(TAG, "settings: the account code change was refused (${e.javaClass.simpleName})")
                    if (open) {
                        code = null
                        unavailable = true
                        unavailableReason = refusalReason(e)
                    }
                }
            } finally {
                if (epoch == this@AccountCodeModel.epoch) {
                    // The second move. It also drops any read begun while the change ran.
                    rotations++
                    rotating = false
                }
            }
        }
    }

    /** Sign-out: the held state is dropped and no running read or change lands afterwards. */
    fun forget() {
        // Moved before onClosed, so every completion captured under the old epoch is dropped.
        epoch += 1
        onClosed()
        // Needed because onClosed leaves rotating alone. The change's finally no longer clears it
        // once the epoch has moved.
        rotating = false
    }

    /** The reason shown for a failed read, or null when none is given. */
    private fun roadReason(e: Exception): String? = when {
        e is CentralAccessBlocked -> "This device was signed out of your account, but its data could not be removed " +
                "from this phone yet. Trying again\u2026"
        e is CentralUnreachable -> "Can't reach ValsaLia. This network isn't answering yet. Check the connection, " +
                "then ask again."
        e is CentralClientError && e.isWireFailure -> e.friendlyMessage()
        else -> null
    }

    /** The reason shown for a failed change: as for a read, or else the client error's own message. */
    private fun refusalReason(e: Exception): String? = roadReason(e) ?: (e as? CentralClientError)?.friendlyMessage()

    companion object {
        private const val TAG = "ValsaLiaUI"

        const val TEXT_UNAVAILABLE = "Your code can't be shown right now."
    }
}
