package com.valsalia.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.valsalia.android.store.HoldQueue
import com.valsalia.core.logic.SessionTeardown
import com.valsalia.core.models.AccessStatus

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** The account's access status, taken from /me's words and from the server
 * list's refusals.
 *
 *   - when the access closes, the session comes down: the hold is written
 *     here and the stop is sent, or owed until the next foreground when it
 *     is not taken;
 *   - a dialog's answer dials only after the hold was read as not set and no
 *     access closed meanwhile;
 *   - a refusal of the server list asked before /me's last word moves
 *     nothing and reads /me again instead.
 *
 * A Throwable that carries no access status does not move the status. */
class AccountAccess(
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = HoldQueue.dispatcher,
    private val readHold: () -> Boolean,
    private val stop: (SessionTeardown) -> Boolean,
    private val holdClosed: (dispatched: () -> Boolean) -> Boolean,
    private val say: (String) -> Unit,
    private val readAccount: (why: String) -> Unit,
    private val holdWaitMs: Long = HOLD_WAIT_MS,
) {
    var status by mutableStateOf(AccessStatus.unlimited)
        private set
    var closings = 0L
        private set
    /** A stop the runtime did not take, with the press count it was owed at;
     * it is sent or dropped at the next foreground. */
    private class Owed(val why: SessionTeardown, val asked: Long)

    private var owed: Owed? = null
    /** Whether a stop is owed to the runtime. */
    internal val stopOwed get() = owed != null
    /** Whether an access closed since the closing count [askedAt] was taken
     * (null counts as 0). */
    fun closedSince(askedAt: Long?): Boolean = (askedAt ?: 0L) != closings
    /** Reads the hold on [io] and waits at most [holdWaitMs] for it: [goOn]
     * runs only when the hold was read as not set and no access closed in the
     * meantime; otherwise [over] runs. */
    fun afterTheHold(over: () -> Unit, goOn: () -> Unit) {
        // Taken before the read starts, so a closing while the hold is read or awaited sends the
        // answer to [over].
        val seen = closings
        val read = scope.async(io) {
            // A failed read yields null, the same as a timeout, so it dials nothing.
            try { readHold() }
            catch (e: Exception) {
                say("access: the hold could not be read (${e.javaClass.simpleName})")
                null
            }
        }
        scope.launch {
            // On timeout only the wait ends; the read itself keeps running on [io].
            val outcome = withTimeoutOrNull(holdWaitMs) { read.await() }
            when {
                // An unread hold counts as possibly set, so nothing dials.
                outcome == null -> {
                    say("access: the hold was not read (within $holdWaitMs ms) — a dialog no press of this model's asked dials nothing")
                    over()
                }
                outcome == true -> {
                    say("access: a dialog no press of this model's asked came back over the hold since a closed access — nothing dialled")
                    over()
                }
                closings != seen -> {
                    say("access: the access closed while the dialog's answer waited for the hold — nothing dialled")
                    over()
                }
                else -> goOn()
            }
        }
    }

    private var meWords = 0L

    fun note(status: AccessStatus) {
        // A new word from /me ends the guard, so a later stale refusal may read /me again.
        rereading?.cancel()
        rereading = null
        // Counted before the status is taken: a list asked at 2 and refused after this word (3) is
        // stale.
        meWords++
        take(status)
    }

    /** Take a status out of a failure, whatever it was. A failure that carries
     * none changes nothing. */
    fun noteRefusal(error: Throwable) {
        AccessStatus.from(error)?.let { note(it) }
    }

    /** How many of /me's words this process has handled — the server list's
     * refusals compare their asking against it. */
    fun listAsked(): Long = meWords

    /** A refusal of the server list asked at [askedAt]. One asked before /me's
     * last word does not move the status; /me is read again instead. */
    fun noteListRefusal(error: Throwable, askedAt: Long) {
        val s = AccessStatus.from(error) ?: return
        // Example: the list was asked at 2, /me answered since (3), and 2 != 3, so the refusal is
        // dropped.
        if (askedAt != meWords) {
            say("access: a refusal of the server list asked before /me's last word — older than it, nothing moves")
            rereadAfterAStaleRefusal()
            return
        }
        take(s)
    }

    // While this runs, a further stale refusal does not read /me again; a new
    // word from /me or forget() ends it.
    private var rereading: Job? = null

    private fun rereadAfterAStaleRefusal() {
        // Only one read again per REREAD_WAIT_MS, however many stale refusals arrive.
        if (rereading?.isActive == true) {
            say("access: /me is already read again for such a refusal — no second read")
            return
        }
        // This job only marks the window; it never reads anything itself.
        rereading = scope.launch { delay(REREAD_WAIT_MS) }
        say("access: /me is read again — the refusal may be the first word of a window that closed after it")
        readAccount("access: a refusal of the server list older than /me's last word")
    }

    private fun take(s: AccessStatus) {
        // Only the move from open to closed counts; a second closing status in a row neither
        // counts nor stops again.
        val closing = s.closesTheSession && !status.closesTheSession
        status = s
        if (!closing) return
        // [closedSince] and [afterTheHold] compare against this count.
        closings++
        say("access: ${s.state.rawValue} — the session comes down")
        takeDown(SessionTeardown.AccessClosed)
    }

    /** A press was taken: any owed stop is dropped. */
    fun pressed() {
        // A press supersedes the closed access, so its owed stop must not go later.
        owed = null
        HoldQueue.pressTaken()
    }

    /** The servers changed: read /me again. */
    fun onServersChanged() = readAccount("events: servers changed")

    /** The app came to the foreground. An owed stop is sent now if no press
     * came since it was owed, and dropped otherwise. */
    fun onAppForeground() {
        val o = owed ?: return
        owed = null
        // Example: owed at 5 presses and still 5, so it is sent; at 6 it is dropped.
        if (HoldQueue.presses == o.asked) {
            say("access: the stop owed since the access closed goes now")
            // If the runtime again does not take it, it is owed again with the same count.
            send(o.why, o.asked)
        } else {
            say("access: the stop owed since the access closed is dropped — a press came since")
        }
    }

    /** Resets the status and drops any owed stop and pending read again. The
     * closing counter stays. */
    fun forget() {
        // [closings] is not reset, so counts taken before still compare.
        status = AccessStatus.unlimited
        owed = null
        rereading?.cancel()
        rereading = null
    }

    private fun takeDown(why: SessionTeardown) {
        // The hold is written before the stop is sent, both against the
        // current press count.
        val asked = HoldQueue.presses
        if (why == SessionTeardown.AccessClosed) holdDurably(asked)
        send(why, asked)
    }

    /** Writes the hold here on [io], whether or not the stop lands; it holds
     * only while no press came since [asked]. */
    private fun holdDurably(asked: Long) {
        // ATOMIC: the write starts even if the scope is cancelled before it
        // is dispatched.
        scope.launch(io, start = CoroutineStart.ATOMIC) {
            try {
                // True means the hold was written; the check ties it to no press since [asked].
                if (holdClosed { HoldQueue.presses == asked })
                    say("access: the starts nobody pressed are held until a press — written here, whether or not the stop reaches :tunnel")
            } catch (e: Exception) {
                say("access: the closed access's hold could not be written here (${e.javaClass.simpleName})")
            }
        }
    }

    /** Sends the stop; when it is not taken, it is owed until the next
     * foreground. */
    private fun send(why: SessionTeardown, asked: Long) {
        // A later stop that is not taken replaces any stop already owed.
        if (!stop(why)) owed = Owed(why, asked)
    }

    companion object {
        // How long a dialog's answer waits for the hold to be read.
        const val HOLD_WAIT_MS = 3000L
        // How long a read again for a stale list refusal keeps another one
        // from starting.
        const val REREAD_WAIT_MS = 10_000L
    }
}
