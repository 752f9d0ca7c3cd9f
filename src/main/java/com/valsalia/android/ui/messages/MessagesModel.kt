package com.valsalia.android.ui.messages

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.core.models.MeInfo
import com.valsalia.core.models.UserMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The inbox: the messages the server sends to this account.
 *
 * Reading the inbox makes Central mark the rows read, so the fetch lives
 * behind [onOpened] and [refresh] only reads while the page is open.
 */
class MessagesModel(
    private val central: CentralAccess,
    private val scope: CoroutineScope,
) {
    /** Letters waiting that have not yet been read — the badge count.
     * Set from an `/me` answer by [noteAccount]; returned to zero by an
     * inbox read, when the server marks the rows read. */
    var unread: Int by mutableIntStateOf(0)
        private set

    var messages: List<UserMessage>? by mutableStateOf(null)
        private set

    var error: String? by mutableStateOf(null)
        private set

    var loading: Boolean by mutableStateOf(false)
        private set

    /** Is the page on screen? Guards [refresh]: nothing arriving while the
     * page is shut may read the inbox. */
    private var open = false

    /** Bumped by [forget]. A fetch that was already in flight for the
     * previous account lands as a no-op, so the next account never
     * inherits letters that were not its. */
    private var epoch = 0

    /** Fold in the unread count an `/me` answer carries; no count reads
     * as zero. */
    fun noteAccount(info: MeInfo) {
        // The count is clamped before narrowing, so it never wraps: a negative count shows 0, and
        // 3_000_000_000 shows 2147483647.
        unread = info.unreadMessages?.coerceIn(0, Int.MAX_VALUE.toLong())?.toInt() ?: 0
    }

    /** The page came up: read the inbox. */
    fun onOpened() {
        open = true
        load()
    }

    /** The page went away. */
    fun onClosed() {
        // Closing does not cancel a fetch already running; its result still lands.
        open = false
    }

    /** Read the inbox again, if the page is open. */
    fun refresh() {
        // While the page is shut this does nothing, and nothing is queued for later.
        if (open) load()
    }

    private fun load() {
        // Only one fetch at a time; a call that comes while one is running is dropped, not queued.
        if (loading) return
        loading = true
        // The epoch is captured before the suspending call, so a forget during the wait can be
        // detected afterwards.
        val asked = epoch
        scope.launch {
            try {
                val inbox = central.call { it.myMessages() }
                if (asked != epoch) return@launch
                messages = inbox.messages
                error = null
                // The server marked what it gave us read, so the badge
                // may go quiet.
                unread = 0
                Log.i(TAG, "messages: the inbox read, ${inbox.messages.size} row(s); Central marked them read")
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is never shown as a load error.
                throw e
            } catch (e: Exception) {
                if (asked != epoch) return@launch
                // A failed read keeps the messages already shown and only sets the error.
                error = TEXT_COULD_NOT_LOAD
                Log.w(TAG, "messages: the inbox could not be read (${e.javaClass.simpleName})")
            } finally {
                // A stale fetch must not clear the flag, since after forget it may belong to the
                // next account's fetch.
                if (asked == epoch) loading = false
            }
        }
    }

    /** Sign out: nothing of any inbox survives it, and a fetch still in
     * flight for this account must not land afterwards. */
    fun forget() {
        // Bumped first so any fetch in flight finds a mismatch when it returns.
        epoch++
        open = false
        // Cleared here so the next account's load is not blocked by the stale fetch.
        loading = false
        messages = null
        error = null
        unread = 0
    }

    companion object {
        private const val TAG = "ValsaLiaUI"

        const val TEXT_COULD_NOT_LOAD = "Couldn't load messages."
    }
}
