package com.valsalia.android.ui.settings

import com.valsalia.core.models.DeviceListItem
import java.time.Instant
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.core.client.CentralClientError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * How long ago a device was last seen, in words a person reads. A missing or
 * unparseable date reads as "Never seen".
 */
fun lastSeenText(device: DeviceListItem, now: Instant = Instant.now()): String {
    // A null lastSeen skips parsing, and a null parse result takes the same early return.
    val lastSeen = device.lastSeen?.let { ServerDate.parse(it) }
        ?: return "Never seen"
    return "Last seen ${RelativeAge.text(lastSeen, now)}"
}

/**
 * The devices section of settings.
 *
 *  - No device reaches [devices] until central has returned it for the live
 *    visit. The list is dropped on every open, close and [forget].
 *  - A failed read shows a one-line message, never a guessed row.
 *  - Revoke-all is offered only while there is more than one device and the
 *    live central has not turned out to lack the route for it.
 *  - The viewer's own device is never offered for revoke.
 *  - Nothing read off a device (its name, its platform) is logged. A log line
 *    says *that* a rename or revoke happened.
 */
class DevicesModel(
    private val central: CentralAccess,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit = {},
) {
    var devices by mutableStateOf<List<DeviceListItem>>(emptyList())
        private set
    var devicesError by mutableStateOf<String?>(null)
        private set
    var loading by mutableStateOf(false)
        private set

    /** The device being renamed, and the draft name for it. */
    var renaming by mutableStateOf<DeviceListItem?>(null)
        private set
    var renameText by mutableStateOf("")
        private set

    /** The device pending revoke confirmation. */
    var revoking by mutableStateOf<DeviceListItem?>(null)
        private set
    var confirmingRevokeAll by mutableStateOf(false)
        private set

    // These flags survive clearVisit. A write started in one visit still blocks a second write in
    // the next visit until it settles. Only forget resets them.
    var renameInFlight by mutableStateOf(false)
        private set
    var revokeInFlight by mutableStateOf(false)
        private set
    var revokeAllInFlight by mutableStateOf(false)
        private set

    /**
     * Set once the live central turns out to lack the revoke-all route, so the
     * affordance stops being offered. Cleared with the rest of the visit.
     */
    var revokeAllUnavailable by mutableStateOf(false)
        private set

    /** Whether the whole-account revoke is offered at all. */
    val showsRevokeAll: Boolean get() = !revokeAllUnavailable && devices.size > 1

    private var open = false
    private var loadJob: Job? = null

    /**
     * Bumped by [forget]. A read or write that was in flight when the account
     * was forgotten must not repopulate or reopen the model.
     */
    private var epoch: Int = 0

    fun onOpened() {
        open = true
        // session is bumped before clearVisit cancels the old read, so anything already past its
        // await is rejected too.
        session++
        clearVisit()
        load()
    }

    fun onClosed() {
        open = false
        session++
        clearVisit()
    }

    /** Drops everything the last visit showed or had pending on screen. */
    private fun clearVisit() {
        loadJob?.cancel(); loadJob = null; loading = false
        devices = emptyList(); devicesError = null
        renaming = null; renameText = ""
        revoking = null; confirmingRevokeAll = false
        revokeAllUnavailable = false
    }

    /** Refetch, e.g. after the app has been backgrounded a while. */
    fun reload() {
        // A reload while a read is pending is skipped rather than restarting it.
        if (open && !loading) load()
    }

    // `reads` counts loads; `session` bumps on every open and close. A result
    // is applied only while all of `session`, `epoch` and `reads` still match.
    private var reads = 0
    private var session = 0

    private fun load() {
        // Cancelling alone is not relied on. A read that has already passed its last suspension is
        // still stopped by the counter check.
        loadJob?.cancel()
        val asked = session
        val account = epoch
        val read = ++reads
        loading = true
        loadJob = scope.launch {
            try {
                val list = central.call { it.myDeviceList() }
                // The list came back after a suspension. If a visit, an account or a newer read
                // has started since, the stale list is dropped.
                if (asked != session || account != epoch || read != reads) return@launch
                devices = list
                devicesError = null
                Log.i(TAG, "devices: the list read (${list.size} device(s))")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (asked != session || account != epoch || read != reads) return@launch
                devicesError = accountMessage(e, "Couldn't load devices.")
                Log.w(TAG, "devices: the list could not be read (${e.javaClass.simpleName})")
            } finally {
                // Only the newest read of the live visit clears loading. A superseded read leaves
                // the flag to the read that replaced it, so a spinner never drops early.
                if (asked == session && account == epoch && read == reads) loading = false
            }
        }
    }

    // ---- rename --------------------------------------------------------

    fun onDeviceClicked(device: DeviceListItem) {
        // Ignore taps while a rename is saving or another dialog is open, so
        // two dialogs never stack.
        if (!open || renameInFlight || renaming != null || revoking != null || confirmingRevokeAll) return
        renaming = device
        // A device without a description starts with an empty draft.
        renameText = device.description.orEmpty()
    }

    fun onRenameTextChanged(text: String) { renameText = text }
    fun onRenameDismissed() { renaming = null }

    fun onRenameSaved() {
        val device = renaming ?: return
        if (renameInFlight) return
        // The dialog closes before the call. renameInFlight then turns away a second save.
        renaming = null
        renameInFlight = true
        // Trimmed client-side.
        val description = renameText.trim()
        val asked = session
        val account = epoch
        scope.launch {
            try {
                central.call { it.renameDevice(device.id, description) }
                // A successful write checks only the epoch. It is still logged and its flag
                // cleared after a close, but a reread happens only if settings is open.
                if (account != epoch) return@launch
                Log.i(TAG, "devices: a device renamed")
                // Reread rather than editing the row in place.
                if (open) load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures also check the session, so a refusal from an earlier visit never shows
                // as an error on a later one.
                if (asked != session || account != epoch) return@launch
                Log.w(TAG, "devices: the rename was refused (${e.javaClass.simpleName})")
                // A missing route leaves no message behind.
                if (e is CentralClientError && e.isMissingRoute()) return@launch
                devicesError = accountMessage(e, "Couldn't rename that device.")
            } finally {
                if (account == epoch) renameInFlight = false
            }
        }
    }

    // ---- revoke --------------------------------------------------------

    fun onRevokeClicked(device: DeviceListItem) {
        // The viewer's own device is never queued for revoke, and a tap while
        // another dialog is open is a no-op so two dialogs do not stack.
        if (device.isCurrent) return
        if (!open || revokeInFlight || revoking != null || renaming != null || confirmingRevokeAll) return
        revoking = device
    }

    fun onRevokeDismissed() { revoking = null }

    fun onRevokeConfirmed() {
        val device = revoking ?: return
        if (revokeInFlight) return
        revoking = null
        revokeInFlight = true
        val asked = session
        val account = epoch
        scope.launch {
            try {
                central.call { it.revokeDevice(device.id) }
                if (account != epoch) return@launch
                Log.i(TAG, "devices: a device revoked")
                if (open) load()
                // onChanged runs even when settings is closed, because the device set changed
                // either way.
                onChanged()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (asked != session || account != epoch) return@launch
                // The sheet is already closed: report the refusal here
                // rather than leaving the user wondering whether it took.
                devicesError = accountMessage(e, "Couldn't revoke that device.")
                Log.w(TAG, "devices: the revoke was refused (${e.javaClass.simpleName})")
            } finally {
                if (account == epoch) revokeInFlight = false
            }
        }
    }

    // ---- revoke-all ----------------------------------------------------

    fun onRevokeAllClicked() {
        if (!open || !showsRevokeAll || revokeAllInFlight || confirmingRevokeAll || renaming != null || revoking != null) return
        confirmingRevokeAll = true
    }

    fun onRevokeAllDismissed() { confirmingRevokeAll = false }

    fun onRevokeAllConfirmed() {
        // Only acts after onRevokeAllClicked raised the confirmation. A stray confirm with no
        // dialog does nothing.
        if (!confirmingRevokeAll || revokeAllInFlight) return
        confirmingRevokeAll = false
        revokeAllInFlight = true
        val asked = session
        val account = epoch
        scope.launch {
            try {
                val revoked = central.call { it.revokeAllOtherDevices() }
                if (account != epoch) return@launch
                // Logs what central returned, never a device name or platform.
                Log.i(TAG, "devices: every other device revoked ($revoked)")
                if (open) load()
                onChanged()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (asked != session || account != epoch) return@launch
                Log.w(TAG, "devices: revoke-all was refused (${e.javaClass.simpleName})")
                // Hides revoke-all for the rest of this visit only. clearVisit resets the flag on
                // the next open.
                if (e is CentralClientError && e.isMissingRoute()) {
                    // The live central lacks the route. Remember that, so
                    // the affordance stops being offered.
                    revokeAllUnavailable = true
                } else {
                    devicesError = accountMessage(e, "Couldn't revoke other devices.")
                }
            } finally {
                if (account == epoch) revokeAllInFlight = false
            }
        }
    }

    /** A different account (or a signed-out session) must not inherit this one's list. */
    fun forget() {
        // epoch is bumped first. The finally blocks of pending writes then see a changed epoch and
        // leave the flags alone, so they are reset on the next line instead.
        epoch++; onClosed()
        renameInFlight = false; revokeInFlight = false; revokeAllInFlight = false
    }

    companion object {
        private const val TAG = "ValsaLiaUI"
        const val TEXT_LOAD_FAILED = "Couldn't load devices."
        const val TEXT_RENAME_FAILED = "Couldn't rename that device."
        const val TEXT_REVOKE_ALL_FAILED = "Couldn't revoke other devices."
        const val TEXT_REVOKE_FAILED = "Couldn't revoke that device."
    }
}
