package com.valsalia.android.ui.settings

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.ui.secret.Secret
import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.FamilyMember
import com.valsalia.core.models.FamilyMemberDevice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Everything one family member's screen does, from opening it to deleting them.
 *
 * Tracks the open member by id, but answers from the family's own data, so a write that
 * re-reads the family re-reads what the screen shows. Every write that lands ends in the
 * family re-read.
 */
class MemberModel(
    private val central: CentralAccess,
    private val scope: CoroutineScope,
    private val family: FamilyModel,
    private val onChanged: () -> Unit = {},
    private val onDeleted: () -> Unit = {},
) {
    // Bumped on sign-out; a write from an older account leaves the state alone.
    private var epoch = 0

    // Bumped on every open and close; a write from an older visit leaves the screen alone.
    private var session = 0

    /** Which member's screen this is, from opening it to leaving its route. */
    var memberID: Long? by mutableStateOf(null)
        private set

    /** The member on screen, from the family's own data. */
    val member: FamilyMember? get() = memberID?.let { family.member(it) }

    // The dialogs, and whatever was typed into them.
    var renaming by mutableStateOf(false)
        private set
    var renameText by mutableStateOf("")
        private set
    var safeOverride by mutableStateOf<Boolean?>(null)
        private set
    var suspendedOverride by mutableStateOf<Boolean?>(null)
        private set
    var switchingOff by mutableStateOf<FamilyMemberDevice?>(null)
        private set
    var confirmingReset by mutableStateOf(false)
        private set

    /** The code a reset made, held only until the dialog showing it closes. */
    var newCode by mutableStateOf<Secret?>(null)
        private set
    var confirmingDelete by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    // Each set is replaced on every change, never changed in place, so the Compose state sees a
    // new value. Sets are keyed by member id, so a write still counts as in flight when its member
    // is reopened, and only forget() empties them.
    private var renames by mutableStateOf(setOf<Long>())
    private var safeWrites by mutableStateOf(setOf<Long>())
    private var pauseWrites by mutableStateOf(setOf<Long>())
    private var switchOffs by mutableStateOf(setOf<Long>())
    private var resets by mutableStateOf(setOf<Long>())
    private var deletes by mutableStateOf(setOf<Long>())

    /** The switch drawn beside the safe-internet row. */
    val safe get() = safeOverride ?: member?.safe ?: false

    /** The switch drawn beside the pause row. */
    val paused get() = suspendedOverride ?: member?.suspended ?: false

    // All of these are false while no member is open.
    val renameInFlight get() = memberID?.let { it in renames } ?: false
    val safeInFlight get() = memberID?.let { it in safeWrites } ?: false
    val pauseInFlight get() = memberID?.let { it in pauseWrites } ?: false
    val switchOffInFlight get() = memberID?.let { it in switchOffs } ?: false
    val resetInFlight get() = memberID?.let { it in resets } ?: false
    val deleting get() = memberID?.let { it in deletes } ?: false

    /** Whether any of this screen's dialogs is up. */
    private val dialogOpen
        get() = renaming || switchingOff != null || confirmingReset || confirmingDelete || newCode != null

    // Bumping session first stops any write from the last visit from touching this visit's
    // dialogs, overrides or error.
    fun onOpened(id: Long) {
        session++
        clearVisit()
        memberID = id
    }

    fun onClosed() {
        session++
        clearVisit()
        memberID = null
    }

    // In-flight sets are kept: a write outlives the visit that started it.
    private fun clearVisit() {
        renaming = false
        renameText = ""
        safeOverride = null
        suspendedOverride = null
        switchingOff = null
        confirmingReset = false
        newCode = null
        confirmingDelete = false
        errorMessage = null
    }

    // -- Name ------------------------------------------------------------------------------

    /** Start a rename with the member's own label. */
    fun onNameClicked() {
        val current = member ?: return
        // Only one dialog at a time, and a rename that is already saving can't be started again.
        if (renameInFlight || dialogOpen) return
        // A member with no label starts from an empty field.
        renameText = current.parentLabel.orEmpty()
        renaming = true
    }

    fun onRenameTextChanged(text: String) { renameText = text }
    fun onRenameDismissed() { renaming = false }

    fun onRenameSaved() {
        val id = memberID ?: return
        // A save with no rename dialog up, such as a second tap, does nothing.
        if (!renaming || renameInFlight) return
        renaming = false
        renames = renames + id
        // Trimmed, so a name of only spaces is sent as an empty label.
        val label = renameText.trim()
        write(
            done = { renames = renames - id },
            fallback = TEXT_RENAME_FAILED,
            what = "a member renamed",
        ) { it.renameFamilyMember(id, label) }
    }

    // -- Switches ---------------------------------------------------------------------------

    fun onSafeToggled(on: Boolean) {
        val id = memberID ?: return
        // Asking for the state already drawn sends nothing, and taps while a save runs are
        // ignored.
        if (member == null || safeInFlight || on == safe) return
        // Drawn at once. It is cleared by afterWrite once the server agrees, or by onRefused.
        safeOverride = on
        safeWrites = safeWrites + id
        write(
            done = { safeWrites = safeWrites - id },
            fallback = "Couldn't save that change.",
            what = "safe internet switched " + if (on) "on" else "off",
            onRefused = { safeOverride = null },
        ) { it.setFamilySafe(id, on) }
    }

    fun onPausedToggled(on: Boolean) {
        val id = memberID ?: return
        if (member == null || pauseInFlight || on == paused) return
        suspendedOverride = on
        pauseWrites = pauseWrites + id
        write(
            done = { pauseWrites = pauseWrites - id },
            fallback = "Couldn't save that change.",
            what = if (on) "a member paused" else "a member resumed",
            onRefused = { suspendedOverride = null },
        ) { it.setFamilySuspended(id, on) }
    }

    // -- Devices ------------------------------------------------------------------------------

    /** Ask to switch one device off. */
    fun onSwitchOffClicked(device: FamilyMemberDevice) {
        if (member == null || switchOffInFlight || dialogOpen) return
        switchingOff = device
    }

    fun onSwitchOffDismissed() { switchingOff = null }

    fun onSwitchOffConfirmed() {
        val id = memberID ?: return
        // The device is read before the dialog state that holds it is cleared.
        val device = switchingOff ?: return
        if (switchOffInFlight) return
        switchingOff = null
        switchOffs = switchOffs + id
        write(
            done = { switchOffs = switchOffs - id },
            fallback = TEXT_SWITCH_OFF_FAILED,
            what = "a member's device switched off",
        ) { it.revokeFamilyDevice(id, device.id) }
    }

    // -- Reset --------------------------------------------------------------------------------

    fun onResetClicked() {
        if (member == null || resetInFlight || dialogOpen) return
        confirmingReset = true
    }

    fun onResetDismissed() { confirmingReset = false }

    fun onResetConfirmed() {
        val id = memberID ?: return
        if (!confirmingReset || resetInFlight) return
        confirmingReset = false
        resets = resets + id
        errorMessage = null
        val asked = session
        val account = epoch
        scope.launch {
            try {
                val code = central.call { it.resetMemberCode(id) }
                if (account != epoch) return@launch
                Log.i(TAG, "family: a member's code reset")
                // The code is shown only on the visit that asked for it. onChanged and the family
                // re-read still run either way.
                if (asked == session) newCode = Secret(code)
                onChanged()
                afterWrite(asked)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (account == epoch) {
                    Log.w(TAG, "family: the code reset was refused (${e.javaClass.simpleName})")
                    if (asked == session) errorMessage = accountMessage(e, TEXT_RESET_FAILED)
                }
            } finally {
                // The same rule as the cleanup in write().
                if (account == epoch) resets = resets - id
            }
        }
    }

    /** Closing the new code forgets it. */
    fun onNewCodeDone() { newCode = null }

    // -- Delete --------------------------------------------------------------------------------

    fun onDeleteClicked() {
        if (member == null || deleting || dialogOpen) return
        confirmingDelete = true
    }

    fun onDeleteDismissed() { confirmingDelete = false }

    fun onDeleteConfirmed() {
        val id = memberID ?: return
        if (!confirmingDelete || deleting) return
        confirmingDelete = false
        deletes = deletes + id
        errorMessage = null
        val asked = session
        val account = epoch
        scope.launch {
            try {
                central.call { it.deleteFamilyMember(id) }
                if (account != epoch) return@launch
                Log.i(TAG, "family: a member deleted")
                onChanged()
                family.refresh()
                // Leaves the screen only if the visit that asked for the delete is still open.
                if (asked == session) onDeleted()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (account == epoch) {
                    Log.w(TAG, "family: the delete was refused (${e.javaClass.simpleName})")
                    if (asked == session) errorMessage = accountMessage(e, "Couldn't delete this member.")
                }
            } finally {
                if (account == epoch) deletes = deletes - id
            }
        }
    }

    // -- The write --------------------------------------------------------------------------------

    /**
     * One of this screen's writes, ended the way every one ends.
     *
     * [onRefused] runs only when the refusal belongs to the current account and the current
     * visit; it puts the screen back the way the server has it.
     */
    private fun write(
        done: () -> Unit,
        fallback: String,
        what: String,
        onRefused: () -> Unit = {},
        call: suspend (CentralClient) -> Unit,
    ) {
        errorMessage = null
        val asked = session
        val account = epoch
        scope.launch {
            try {
                central.call { call(it) }
                // The account changed while the call ran, and forget() has already reset
                // everything, so nothing is touched.
                if (account != epoch) return@launch
                Log.i(TAG, "family: $what")
                onChanged()
                afterWrite(asked)
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled scope is not reported as a refused write.
                throw e
            } catch (e: Exception) {
                if (account == epoch) {
                    Log.w(TAG, "family: a member's write was refused (${e.javaClass.simpleName})")
                    if (asked == session) {
                        onRefused()
                        errorMessage = accountMessage(e, fallback)
                    }
                }
            } finally {
                // Runs after success and refusal alike, but not for an older account. forget()
                // already emptied the set, and removing the id now could clear a write the new
                // account started for the same id.
                if (account == epoch) done()
            }
        }
    }

    private suspend fun afterWrite(asked: Int) {
        family.refresh()
        // The family is re-read even if the visit changed. Past this point, overrides belong to
        // the new visit, so they are left alone.
        if (asked != session) return
        // Nothing to compare once the member is gone from the family, for example after a delete.
        val current = member ?: return
        // Drop an override the server has caught up with.
        if (safeOverride == current.safe) safeOverride = null
        if (suspendedOverride == current.suspended) suspendedOverride = null
    }

    /** Forgets the open member, its dialogs and every write in flight. */
    fun forget() {
        // Bumped before anything else, so every older write skips its success path and its finally
        // cleanup. Those cleanups never run, which is why the sets below are emptied here.
        epoch++
        onClosed()
        renames = emptySet()
        safeWrites = emptySet()
        pauseWrites = emptySet()
        switchOffs = emptySet()
        resets = emptySet()
        deletes = emptySet()
    }

    companion object {
        private const val TAG = "ValsaLiaUI"

        const val TEXT_RENAME_FAILED = "Couldn't save the name."
        const val TEXT_RESET_FAILED = "Couldn't reset their code."
        const val TEXT_SWITCH_OFF_FAILED = "Couldn't switch that device off."
    }
}
