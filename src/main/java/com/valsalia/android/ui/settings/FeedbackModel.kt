package com.valsalia.android.ui.settings

import android.os.Build
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.valsalia.android.central.CentralAccess
import com.valsalia.core.models.FeedbackEntry

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Feedback form's state and sending: the typed message and optional
 * contact, a sending flag so one submit settles before the next can begin,
 * a sent flag for the acknowledgement, and an error message kept beside the
 * fields. Submits through the central session's `sendFeedback()`, carrying
 * the OS version and device model.
 */
class FeedbackModel(
    private val central: CentralAccess,
    private val scope: CoroutineScope,
    // The operating system's version name, captured at construction.
    private val osVersion: String = "Android ${Build.VERSION.RELEASE}",
    // The device's model name, captured at construction.
    private val deviceModel: String = Build.MODEL,
) {
    var text by mutableStateOf(""); private set
    var contact by mutableStateOf(""); private set
    var sending by mutableStateOf(false); private set
    var sent by mutableStateOf(false); private set
    var errorMessage by mutableStateOf<String?>(null); private set

    fun onTextChanged(value: String) { text = value }
    fun onContactChanged(value: String) { contact = value }

    // Counts what is typed (trimmed), matching what is sent.
    val canSend: Boolean
        get() = !sending && !sent && text.trim().isNotEmpty()

    // Account generation: bumped by [forget] so a send in flight never
    // settles into a replaced account.
    private var epoch = 0
    /**
     * Presentation generation plus an explicit set-aside bit. Opening the
     * form after a set-aside keeps the typed text; otherwise it starts
     * clear. Account invalidation uses epoch and always clears.
     */
    private var session = 0
    private var setAside = false

    fun onSendClicked() {
        if (!canSend) return
        sending = true
        errorMessage = null
        // Carry only what was typed, trimmed.
        val sentText = text.trim()
        val entry = FeedbackEntry(sentText, contact.trim(), osVersion, deviceModel)
        // Generations captured at submit. A settle applies only if neither has moved since.
        val settleEpoch = epoch
        val settleSession = session
        scope.launch {
            try {
                central.call { it.sendFeedback(entry) }
                // A replaced account gets neither the log line nor any state change.
                if (settleEpoch != epoch) return@launch
                // Log the fact only, never the feedback's content.
                Log.i(TAG, "feedback: sent")
                // Closed, set aside or reopened since submitting, so the form is not marked sent.
                if (settleSession != session) return@launch
                sent = true
            } catch (e: CancellationException) {
                // Rethrown so cancellation is never shown as a send failure.
                throw e
            } catch (e: Exception) {
                if (settleEpoch != epoch) return@launch
                Log.w(TAG, "feedback: the message was refused (${e.javaClass.simpleName})")
                if (settleSession != session) return@launch
                errorMessage = accountMessage(e, TEXT_SEND_FAILED)
            } finally {
                // A stale send leaves sending alone. clear() already reset it, and a newer send
                // may own it.
                if (settleEpoch == epoch && settleSession == session) sending = false
            }
        }
    }

    /** The form is shown: resumes a set-aside draft, else starts clear. */
    fun onOpened() {
        // Bumped first so an earlier send in flight no longer settles into this showing.
        session++
        if (setAside) {
            setAside = false
            errorMessage = null
        } else clear()
    }

    /** The form is hidden temporarily; keeps the draft unless sending or sent. */
    fun onSetAside() {
        // A draft that is sending or already sent is not kept; the form closes fully.
        if (sending || sent) {
            onClosed()
            return
        }
        session++
        errorMessage = null
        setAside = true
    }

    fun onClosed() {
        session++
        clear()
    }

    fun forget() {
        // Bumps the account generation before closing, so even the in-flight log is dropped.
        epoch++
        onClosed()
    }

    private fun clear() {
        text = ""
        contact = ""
        sending = false
        sent = false
        errorMessage = null
        // Also drops the set-aside bit, so the next open starts clear.
        setAside = false
    }

    companion object {
        private const val TAG = "ValsaLiaUI"
        const val TEXT_SEND_FAILED = "Couldn't send your feedback. Please try again."
    }
}
