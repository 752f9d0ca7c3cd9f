package com.valsalia.android.ui.journal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.ui.settings.accountMessage
import com.valsalia.android.ui.settings.failureWord
import com.valsalia.core.logic.ActivityLog
import com.valsalia.core.models.DeviceLogEntry
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The log-send flow as a small state machine. The state is plain Compose state on the model,
 * transitions are methods, and the log read happens off the main thread through [io].
 *
 * This owns no scope: [scope] runs the work and [io] is the dispatcher it hops to for the read and
 * the send.
 *
 * The gate is consulted fresh on every send ([gate] is read at send time). [sentHoldMs] is how long
 * "log sent" holds before the panel leaves.
 */
class LogSendModel(
    private val central: CentralAccess,
    private val scope: CoroutineScope,
    /** [document] renders the chosen window; [say] writes one line to the console tape. */
    internal val document: (ActivityLog.Window) -> String,
    private val say: (String) -> Unit,
    private val io: CoroutineDispatcher,
    private val debugBuild: Boolean = false,
    /**
     * Consulted fresh on every send. An exception is reported as a denial: this gate decides who
     * receives the logs.
     */
    private val gate: () -> ((String?) -> Boolean)? = { debugGate },
    private val sentHoldMs: Long = SENT_HOLD_MS,
    private val onGone: () -> Unit = {},
    internal val tape: () -> List<ActivityLog.Entry> = { emptyList() },
    internal val clock: () -> Instant = { Instant.now() },
    /**
     * When set, the panel is in document mode: this text is sent through the same delivery, review,
     * signed-out and epoch-fencing machinery the log uses. Document mode has no time window, so the
     * window read is skipped. Null = log mode.
     */
    internal val payload: (() -> String?)? = null,
    /** The copy that differs between the two modes: the ask, and the word in the receipt. */
    val words: SendWords = SendWords.LOG,
) {
    internal sealed interface Outcome {
        /** The Central accepted the text. */
        data object Sent : Outcome

        /** The gate withheld the send: nothing left the handset. */
        data object Held : Outcome

        data object SignedOut : Outcome

        /** Document mode with nothing to send. */
        data object NotReady : Outcome

        /** The delivery threw. */
        data class Failed(val error: Exception) : Outcome
    }

    var shown by mutableStateOf(false)
        private set
    var note by mutableStateOf("")
        private set
    val windows = WindowChoice()
    var sending by mutableStateOf(false)
        private set
    var sent by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * The plain text of the window the operator is reviewing, shown before send. Null while it is
     * still being read.
     */
    var reviewing by mutableStateOf(false)
        private set
    var review by mutableStateOf<String?>(null)
        private set

    private var reading: Job? = null

    // The window read in flight: cancelled when the panel is closed, so a slow read can never write
    // its stale entries into a fresh sheet.
    private var sizing: Job? = null
    // Bumped by open() and close(); each async writer captures it and drops its result once it no
    // longer matches, so a read or verdict from an earlier panel never lands in a later one.
    private var session = 0

    /** True while a delivery is in flight. */
    private var out = false

    /**
     * The account's fencing token: a delivery only reports back while the epoch it captured at send
     * is still current.
     */
    internal val epoch = AtomicInteger(0)

    /** True when [payload] is set: one document, no window, no read. */
    val documentMode: Boolean get() = payload != null

    /** Nothing can be sent until there is something to send. */
    val ready: Boolean get() = if (payload != null) payload() != null else windows.entries != null

    // Once sent is true, the panel cannot send again until open() or signedOut() clears it.
    val canSend: Boolean get() = ready && !sending && !sent && !noteTooLong

    // Counted on the trimmed note, so leading and trailing spaces never push it over the limit.
    val noteLength: Int get() = points(note.trim())

    /** The note is limited to 1000 code points. */
    val noteTooLong: Boolean get() = noteLength > JournalWords.NOTE_LIMIT

    /** Opens the panel. The window read happens off the main thread ([io]) and cancels with the panel. */
    fun open() {
        // While a delivery is in flight the panel is left as it is.
        if (out) return
        session++
        reading?.cancel()
        sizing?.cancel()
        note = ""
        sending = false
        sent = false
        errorMessage = null
        reviewing = false
        review = null
        windows.reset()
        shown = true
        // Document mode still resets the windows, but no read is started, so sizing stays
        // cancelled.
        if (payload != null) return // document mode: one document, nothing to read
        val asked = session
        sizing = scope.launch {
            // Tape and clock are read together off the main thread, so the windows are measured
            // against the instant the entries were taken.
            val (entries, now) = withContext(io) { tape() to clock() }
            if (asked == session) windows.read(entries, now)
        }
    }

    /** Picks [window] as the thing to send. */
    fun pick(window: ActivityLog.Window) {
        windows.pick(window)
    }

    /** Closes the panel, unless a send is in progress. */
    fun cancel() {
        // Only cancel() refuses during a send; dismiss() and leave() close regardless.
        if (sending) return
        dismiss()
    }

    /** Closes the panel without asking. */
    fun dismiss() {
        val wasShown = shown
        // Read before close(), which sets shown to false.
        close()
        // Only a panel that was up hands control back.
        if (wasShown) onGone()
    }

    /** Closes the panel without calling [onGone]. */
    fun leave() {
        close()
    }

    /**
     * Releases everything the session owns: the reads, the review and the picked window. The epoch
     * and the sending state are not cleared here.
     */
    private fun close() {
        session++
        reading?.cancel()
        sizing?.cancel()
        reviewing = false
        review = null
        windows.reset()
        shown = false
    }

    fun onNoteChanged(value: String) {
        note = value
    }

    /**
     * Shows the plain text the operator is about to send. Read off-thread, and cancelled with the
     * panel or the review.
     */
    fun openReview() {
        if (!ready) return
        reading?.cancel()
        reviewing = true
        review = null
        val asked = session
        // Captured at launch: a pick made while the text is read does not change what this review
        // shows.
        val window = windows.chosen
        reading = scope.launch {
            val text = withContext(io) { payload?.invoke() ?: document(window) }
            // Session too, not just visibility: a cancel + reopen inside the gap sets `reviewing`
            // again, and a writer guarded only by it would show the late text it meant to drop.
            if (asked == session && reviewing) review = text
        }
    }

    fun closeReview() {
        reading?.cancel()
        reviewing = false
        review = null
    }

    /** Sends the note (and, for a log, the chosen window). [say] tells what left, or that nothing did. */
    fun send() {
        if (!canSend) return
        val asked = session
        // Captured now, at send pressed: verdicts follow the account that sent, not whatever is
        // current when the delivery returns.
        val account = epoch.get()
        val body = note.trim()
        // Captured at press, so a later pick cannot change what this delivery sends.
        val window = windows.chosen
        sending = true
        out = true
        errorMessage = null
        scope.launch {
            val outcome = try {
                withContext(io) { deliver(body, account, window) }
            } finally {
                // Cleared in finally, and before the epoch check, so a failed, cancelled or stale
                // delivery still lets open() work again.
                out = false
            }
            // The verdict lands only for the epoch and session that asked.
            if (account != epoch.get() || asked != session) return@launch
            // A stale verdict returns above and leaves sending as it is; open() and signedOut()
            // reset it themselves.
            sending = false
            when (outcome) {
                Outcome.Sent -> {
                    sent = true
                    delay(sentHoldMs)
                    // The hold suspends, so the session is checked again: a close during the 900
                    // ms must not be followed by a second dismiss.
                    if (asked != session) return@launch // dismissed, or signed out, during the hold
                    dismiss()
                }

                Outcome.Held -> errorMessage =
                    "Not sent: a debug build sends the log only to a fake Central."

                Outcome.SignedOut, Outcome.NotReady -> {}
                is Outcome.Failed -> errorMessage = accountMessage(outcome.error, "Something went wrong.")
            }
        }
    }

    /**
     * Resets the panel for a signed-out account. Bumping [epoch] keeps any delivery still in flight
     * from reporting back.
     */
    fun signedOut() {
        // Bumped before close() so a delivery already in flight sees a different epoch and neither
        // speaks nor reports back.
        epoch.incrementAndGet()
        close()
        note = ""
        sending = false
        sent = false
        errorMessage = null
    }

    /**
     * The delivery, off the main thread. Every outcome is spoken into the console tape, but only
     * while [account], the epoch captured at submission, is still current.
     */
    private suspend fun deliver(note: String, account: Int, window: ActivityLog.Window): Outcome {
        if (held(null)) {
            if (account == epoch.get()) say("log send held \u2014 debug build on the production Central")
            return Outcome.Held
        }
        var verdict: Outcome? = null
        val body = try {
            // In document mode the payload is read again here; null at this point returns NotReady
            // without writing a line to the tape.
            val text = if (payload != null) payload() ?: return Outcome.NotReady else document(window)
            // The gate is checked twice: once with a null address before any read, and again here
            // with the address the call actually reaches.
            central.call { client ->
                // The gate sees where the data is actually going.
                if (held(client.hostHeader ?: client.baseURL.host)) {
                    verdict = Outcome.Held
                    // Leaves only the call block, so sendLog is skipped while the Held verdict is
                    // kept for after the call.
                    return@call
                }
                client.sendLog(DeviceLogEntry(text, note))
            }
            text
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            if (account == epoch.get()) {
                say(
                    if (payload != null) "${words.receipt} failed: ${failureWord(e)}"
                    else JournalWords.failedLine(failureWord(e)),
                )
            }
            return Outcome.Failed(e)
        }
        // Copied to a local because a var assigned inside a lambda cannot be smart-cast.
        val outcome = verdict
        if (outcome == Outcome.Held && account == epoch.get()) {
            say("log send held \u2014 debug build on the production Central")
        }
        if (outcome != null) return outcome
        // Counted in code points, the same metric as the note.
        if (account == epoch.get()) say(
            if (payload != null) "${words.receipt}: ${points(body)} chars"
            else JournalWords.sentLine(window, points(body)),
        )
        return Outcome.Sent
    }

    /** True when the gate withholds sending to [address]. Without a gate, only debug builds hold. */
    private fun held(address: String?): Boolean {
        // The gate is fetched on every check, so a change to debugGate applies to the next send;
        // with no gate, only debug builds hold.
        val g = gate() ?: return debugBuild
        return try {
            // The gate returns true to let the send go, so held is its negation.
            !g(address)
        } catch (e: Exception) {
            true // a crashing gate withholds: it decides where the logs go
        }
    }

    /** What the panel says, and what its receipt calls the thing it sent. */
    class SendWords(val prompt: String, val waitingPrompt: String?, val receipt: String) {
        companion object {
            val LOG = SendWords(
                prompt = "A few words about what went wrong and when — the log goes with them, as much of it as you pick below. Optional, but it is what makes the log answerable.",
                waitingPrompt = null,
                receipt = "log sent",
            )
        }
    }

    companion object {
        /**
         * The default send gate: given the address the log would go to, true lets it go. While it is
         * unset, only debug builds hold their sends.
         */
        @Volatile
        var debugGate: ((String?) -> Boolean)? = null

        /** How long "log sent" holds before the panel leaves. */
        const val SENT_HOLD_MS = 900L

        /**
         * A surrogate pair counts once: "a😀" has 3 UTF-16 chars but 2 code points.
         */
        private fun points(s: String): Int = s.codePointCount(0, s.length)
    }
}
