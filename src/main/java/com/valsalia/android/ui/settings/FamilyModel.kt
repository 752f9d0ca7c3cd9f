package com.valsalia.android.ui.settings

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.ui.secret.Secret
import com.valsalia.core.client.CentralClient
import com.valsalia.core.models.FamilyMember
import com.valsalia.core.models.FamilyRoster
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The Family model: plain Compose state for the family roster, the per-member quick toggles,
 * member deletion and the add-member invite sheet.
 *
 * Every write is followed by a re-read; the roster shown is only ever what was read back.
 *
 * Deletion takes two steps: [onDeleteClicked] only ARMS the delete, and [onDeleteConfirmed]
 * fires it.
 *
 * New members are added through a family invite code. The plaintext rides [Secret] and is
 * dropped whenever the sheet closes.
 *
 * [forget] is sign-out's hook: the roster, any armed delete, the write keys and the open
 * invite sheet are cleared with the session.
 */
class FamilyModel(
    private val central: CentralAccess,
    private val scope: CoroutineScope,
    /** Called after a write or an invite the backend accepted. */
    private val onChanged: () -> Unit = {},
) {
    var roster by mutableStateOf<FamilyRoster?>(null)
        private set

    /** One line, whole-sentence on purpose — null when settled. */
    var errorMessage by mutableStateOf<String?>(null)
        private set

    var loading by mutableStateOf(false)
        private set

    /** The member a tap has ARMED for deletion, pending the confirmation. */
    var deleting by mutableStateOf<FamilyMember?>(null)
        private set

    // Not reset on close for the same reason: only the write's own done() or forget() clears it.
    var deleteInFlight by mutableStateOf(false)
        private set

    /** Members with a safe-internet write in flight — their rows disable their toggle. */
    var safeWrites by mutableStateOf<Set<Long>>(emptySet())
        // Keyed by member id. clearVisit() leaves this set alone, so a write still in flight keeps
        // its row disabled across a close and reopen.
        private set

    /** Members with a pause/resume write in flight. */
    var pauseWrites by mutableStateOf<Set<Long>>(emptySet())
        private set

    /** The add-member sheet. */
    var inviteOpen by mutableStateOf(false)
        private set

    var inviteName by mutableStateOf("")
        private set

    var minting by mutableStateOf(false)
        private set

    var inviteError by mutableStateOf<String?>(null)
        private set

    /** The freshly minted invite code. */
    var inviteCode by mutableStateOf<Secret?>(null)
        private set

    /** The roster member with this id, or null. */
    fun member(id: Long): FamilyMember? = roster?.members?.firstOrNull { it.id == id }

    // Each read cancels the previous one, and a result lands only when no close/reopen
    // ([session]), sign-out ([epoch]) or newer read ([reads]) superseded it.
    private var loadJob: Job? = null
    private var reads = 0
    private var open = false

    private var sheet = 0 // bumped whenever the invite sheet opens or closes, so a mint lands only into the sheet it was made for
    private var session = 0 // bumped on every open/close, so a dismissed visit's writes do not paint the next one

    // Bumped on sign-out ([forget]), so an in-flight callback from the signed-out account
    // lands nowhere.
    private var epoch = 0

    /** Called when the host sheet opens: reset the visit and start a fresh read. */
    fun onOpened() {
        open = true
        // The session is bumped before clearing, so any write from the previous visit no longer
        // counts as this visit's.
        session++
        clearVisit()
        load()
    }

    /** Called when the host sheet closes: clear the painted roster, stop the spinner and drop the invite material. */
    fun onClosed() {
        open = false
        session++
        clearVisit()
    }

    /** Reset everything one visit shows. */
    private fun clearVisit() {
        loadJob?.cancel()
        loadJob = null
        loading = false
        roster = null
        errorMessage = null
        deleting = null
        closeSheet()
    }

    /** A user Retry: re-read, unless a read is already in flight. */
    fun reload() {
        // Skipping while loading keeps repeated Retry taps from cancelling and restarting the same
        // read.
        if (open && !loading) load() // no-op unless the sheet showing it is open
    }

    /**
     * Start a fresh read, cancelling any previous one — the entry for events (open, retry)
     * that may legitimately supersede an older request.
     */
    private fun load() {
        loadJob?.cancel()
        loadJob = scope.launch { refresh() }
    }

    /**
     * Fetch the roster and publish it only if this visit is still the current one and the
     * account is the same.
     */
    internal suspend fun refresh() {
        // The coroutine may start after the sheet has already closed. In that case it does
        // nothing.
        if (!open) return
        val visit = session
        val identity = epoch
        // Every read takes a fresh ticket, so of two overlapping reads only the later one can
        // publish.
        val ticket = ++reads
        loading = true
        try {
            val roster = central.call { it.familyRoster() }
            // All three stamps are checked after the await. The visit guards against a close or
            // reopen, the epoch against a sign-out, and the ticket against a newer read started in
            // the meantime. Any mismatch drops the result.
            if (visit != session || identity != epoch || ticket != reads) return // superseded
            this.roster = roster
            errorMessage = null
            Log.i(TAG, "family: the roster read (${roster.members.size} member(s))")
        } catch (e: CancellationException) {
            throw e // cancellation from a close/reopen must propagate, not paint the error
        } catch (e: Exception) {
            if (visit != session || identity != epoch || ticket != reads) return // superseded
            errorMessage = accountMessage(e, TEXT_LOAD_FAILED)
            Log.w(TAG, "family: the roster could not be read (${failureWord(e)})")
        } finally {
            // Only the current read clears the spinner. A superseded read settling late would
            // otherwise hide the spinner of the newer read still in flight.
            if (visit == session && identity == epoch && ticket == reads) loading = false
        }
    }

    // region the quick toggles

    /** Toggles a member's safe internet; the member stays marked busy until the write settles. */
    fun onSafeClicked(member: FamilyMember) {
        // A second tap on the same member is ignored until the first write settles. The target is
        // the inverse of the value the row was drawn with.
        if (!open || member.id in safeWrites) return
        val target = !member.safe
        safeWrites = safeWrites + member.id
        write({ safeWrites = safeWrites - member.id }, TEXT_CHANGE_FAILED, "safe internet switched ${if (target) "on" else "off"}") {
            it.setFamilySafe(member.id, target)
        }
    }

    /** Pauses or resumes a member; the member stays marked busy until the write settles. */
    fun onPauseClicked(member: FamilyMember) {
        if (!open || member.id in pauseWrites) return
        val target = !member.suspended
        pauseWrites = pauseWrites + member.id
        write({ pauseWrites = pauseWrites - member.id }, TEXT_CHANGE_FAILED, if (target) "a member paused" else "a member resumed") {
            it.setFamilySuspended(member.id, target)
        }
    }

    // endregion

    // region deleting (arm, then confirm)

    /** ARMS the delete; only [onDeleteConfirmed] fires it. */
    fun onDeleteClicked(member: FamilyMember) {
        // Only one delete can be armed at a time. Nothing can be armed while a delete is still
        // being sent.
        if (!open || deleteInFlight || deleting != null) return
        deleting = member
    }

    fun onDeleteDismissed() {
        deleting = null
    }

    fun onDeleteConfirmed() {
        val target = deleting ?: return
        if (deleteInFlight) return
        // The confirmation is disarmed before the write starts, so the dialog closes immediately.
        // deleteInFlight then blocks arming another delete.
        deleting = null
        deleteInFlight = true
        write({ deleteInFlight = false }, TEXT_DELETE_FAILED, "a member deleted") {
            it.deleteFamilyMember(target.id)
        }
    }

    // endregion

    /**
     * The shared guarded write: a result for a signed-out account is dropped, an error is
     * shown only to the visit that asked, and every success is followed by a re-read. [done]
     * runs once the write settles, unless the account has changed meanwhile.
     */
    private fun write(done: () -> Unit, fallback: String, what: String, call: suspend (CentralClient) -> Unit) {
        val identity = epoch
        val visit = session
        scope.launch {
            try {
                central.call { call(it) }
                if (identity != epoch) return@launch
                Log.i(TAG, "family: $what")
                // Only a write the backend accepted reaches here.
                onChanged()
                // A re-read cancels any read in flight and starts over, so the roster reflects
                // this write.
                if (open) load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (identity != epoch) return@launch // the account has since signed out
                Log.w(TAG, "family: a write was refused (${e.javaClass.simpleName})")
                // A failed write only shows its error to the visit that asked for it. A dismissed
                // visit's failure stays in the log only.
                if (visit == session) errorMessage = accountMessage(e, fallback)
            } finally {
                // done() runs even if the visit changed. A close and reopen therefore still
                // releases the busy markers, and the new visit's rows re-enable when the write
                // settles.
                if (identity == epoch) done()
            }
        }
    }

    // region the add-member sheet

    fun onAddClicked() {
        if (!open || inviteOpen) return
        // Opening also bumps the sheet counter, so a mint from an earlier sheet cannot land in
        // this one.
        sheet++
        inviteOpen = true
        inviteName = ""
        inviteError = null
        inviteCode = null
        minting = false
    }

    fun onInviteNameChanged(text: String) {
        inviteName = text
    }

    /** Mints an invite code for the named member. */
    fun onCreateCodeClicked() {
        // At most one code is minted per sheet. After a code is shown, a new one needs a close and
        // reopen.
        if (!inviteOpen || minting || inviteCode != null) return
        minting = true
        inviteError = null
        // An empty or blank name is sent as an empty string, with no local check.
        val name = inviteName.trim()
        val visit = sheet
        val identity = epoch
        scope.launch {
            try {
                val invite = central.call { it.familyInvite(name, null, null, null, true) }
                if (identity != epoch) return@launch // minted under an account since signed out
                Log.i(TAG, "family: a member added")
                // The code is shown only while the sheet it was minted for is still the open one.
                if (visit == sheet && inviteOpen) {
                    inviteCode = Secret(invite.code)
                }
                // The backend accepted the invite, so the change is reported and the roster
                // re-read even if the sheet has since closed.
                onChanged()
                if (open) load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (identity != epoch) return@launch
                Log.w(TAG, "family: the invite was refused (${e.javaClass.simpleName})")
                if (visit == sheet && inviteOpen) inviteError = accountMessage(e, TEXT_INVITE_FAILED)
            } finally {
                // Only the mint of the current sheet may clear [minting]; a stale mint settling
                // after a close→reopen cycle must not touch the reopened sheet.
                if (identity == epoch && visit == sheet) minting = false
            }
        }
    }

    /** Closing the sheet drops the code — no code survives beyond its sheet. */
    fun onInviteClosed() = closeSheet()

    private fun closeSheet() {
        sheet++ // orphan any mint still in flight from this sheet
        inviteOpen = false
        inviteName = ""
        inviteError = null
        inviteCode = null
        minting = false
    }

    // endregion

    /**
     * Sign-out's hook: strands any in-flight request of the signed-out account and clears the
     * visit, the armed delete and the write keys.
     */
    fun forget() {
        // The epoch is bumped first. After that, the finally blocks of stranded writes and mints
        // skip done(), which is why the busy markers are reset by hand below.
        epoch++ // strand any in-flight request from the signed-OUT account inside the model
        onClosed()
        // Writes in flight from the old account will never call done(), so these flags would
        // otherwise stay set.
        deleteInFlight = false
        safeWrites = emptySet()
        pauseWrites = emptySet()
    }

    companion object {
        private const val TAG = "ValsaLiaUI"
        const val TEXT_LOAD_FAILED = "Couldn't load family."
        const val TEXT_CHANGE_FAILED = "Couldn't save that change."
        const val TEXT_DELETE_FAILED = "Couldn't delete this member."
        const val TEXT_INVITE_FAILED = "Couldn't add the member. Please try again."
    }
}
