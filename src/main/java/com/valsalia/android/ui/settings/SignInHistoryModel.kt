package com.valsalia.android.ui.settings

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.core.client.APIErrorMessage
import com.valsalia.core.models.SignInHistory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * State of the sign-in history screen: the history read and, for the
 * powered role, the switch that turns the history on or off. Reads and
 * writes go through [CentralAccess], and the work runs on [scope].
 *
 * Counters for the visit, the account, the reads and the switch writes
 * keep a superseded reply from landing, and keep a read's answer from
 * overwriting an in-flight or just-finished switch.
 */
class SignInHistoryModel(
    private val central: CentralAccess,
    private val scope: CoroutineScope,
    private val role: () -> String?,
) {
    var history: SignInHistory? by mutableStateOf(null)
        private set

    /** The friendly failure for the load; no raw server text. */
    var error: String? by mutableStateOf(null)
        private set

    var loading: Boolean by mutableStateOf(false)
        private set

    /** The switch's displayed state; set from the history read once it
     *  answers. */
    var loginHistoryEnabled: Boolean by mutableStateOf(false)
        private set

    /** True while the switch write is in flight. */
    var settingLoginHistory: Boolean by mutableStateOf(false)
        private set

    /** The friendly failure for the switch write; null when no switch
     *  write has failed. The load's own failure is [error]. */
    var loginHistoryError: String? by mutableStateOf(null)
        private set

    /** Whether the switch is shown at all: only the powered role owns
     *  it, a family member only reads their own rows. */
    val showsSwitch: Boolean
        get() = role() == POWERED

    /** The closed record's wording, chosen by role. */
    val offText: String
        get() = if (role() == POWERED) TEXT_OFF_POWERED else TEXT_OFF_MEMBER

    private var open = false

    /** Visit counter; bumped on every open and close. */
    private var session = 0

    /** Read counter: only the latest read may land. */
    private var reads = 0

    /** Write generation of the switch: a read whose write generation is
     *  no longer current may not set the switch from its answer. */
    private var writes = 0

    /** Work epoch for account forgetfulness. */
    private var epoch = 0
    private var loadJob: Job? = null

    /** Screen entry. Stale state clears before the fetch. */
    fun onOpened() {
        open = true
        session++
        clearVisit()
        load()
    }

    /** Screen exit. The visit's state clears with it. */
    fun onClosed() {
        open = false
        session++
        clearVisit()
    }

    private fun clearVisit() {
        // Cancelling is not enough. The cancelled job's finally sees a changed session and leaves
        // loading alone, so loading is reset here.
        loadJob?.cancel()
        loadJob = null
        loading = false
        history = null
        error = null
        loginHistoryError = null
    }

    /** The error state's retry. Inert while a fetch is in flight or the
     *  screen is closed. */
    fun reload() {
        // Checking loading keeps a retry tap from cancelling and restarting a fetch that is
        // already running.
        if (!open || loading) return
        load()
    }

    private fun load() {
        loadJob?.cancel()
        val asked = session
        val account = epoch
        // Incrementing reads makes every earlier read stale, even one whose reply arrives before
        // its cancel takes effect.
        val read = ++reads
        // Captured so the answer may set the switch only if no switch write started or finished in
        // the meantime.
        val seenWrites = writes
        loading = true
        loadJob = scope.launch {
            try {
                val signIns = central.call { it.mySignIns() }
                if (asked != session || account != epoch || read != reads) return@launch
                history = signIns
                error = null
                // A switch write that started after this read wins over its answer.
                if (seenWrites == writes && !settingLoginHistory) {
                    loginHistoryEnabled = signIns.enabled
                }
                Log.i(TAG, "sign-ins: the history read (${signIns.logins.size} row(s), kept: ${signIns.enabled})")
            } catch (e: CancellationException) {
                // Rethrown so a cancelled read is neither shown nor logged as a failure.
                throw e
            } catch (e: Exception) {
                if (asked != session || account != epoch || read != reads) return@launch
                error = TEXT_LOAD_FAILED
                // Only the exception's type name is logged, never its message.
                Log.w(TAG, "sign-ins: the history could not be read (${e.javaClass.simpleName})")
            } finally {
                // Only the current read clears loading. Otherwise a superseded read would hide the
                // spinner of the read that replaced it.
                if (asked == session && account == epoch && read == reads) loading = false
            }
        }
    }

    /** The switch. The flip shows at once and is reverted if the write
     *  fails; [settingLoginHistory] blocks a second flip meanwhile. */
    fun onLoginHistoryToggled(enabled: Boolean) {
        // Ignores a flip to the value already shown, a second flip while one is pending, and flips
        // from roles without the switch.
        if (!open || !showsSwitch || settingLoginHistory || enabled == loginHistoryEnabled) return
        val previous = loginHistoryEnabled
        // Optimistic: the label and the accessibility state read the
        // new value at once; the revert below plays on failure.
        loginHistoryEnabled = enabled
        settingLoginHistory = true
        // Incremented here and again when the write ends, so any read begun before or during the
        // write finds a changed generation. For example, a read holding 4 meets 6 and leaves the
        // flipped switch alone.
        writes++
        loginHistoryError = null
        val asked = session
        val account = epoch
        scope.launch {
            try {
                central.call { it.setLoginHistory(enabled) }
                Log.i(TAG, "sign-ins: the history switched ${if (enabled) "on" else "off"}")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // After forget() the switch belongs to the next account, so the revert is skipped.
                if (account != epoch) return@launch
                loginHistoryEnabled = previous
                // The message shows only while the same visit is open;
                // only the exception's type name is logged.
                if (asked == session) {
                    loginHistoryError = accountMessage(e, APIErrorMessage.friendly(null))
                }
                Log.w(TAG, "sign-ins: the switch was refused (${e.javaClass.simpleName}); kept as it was")
            } finally {
                // Skipped after forget(), which resets the flag itself. The reload after this
                // block runs on success and on failure alike.
                if (account == epoch) {
                    settingLoginHistory = false
                    writes++
                }
            }
            // Converge with the server: after the switch the list is read
            // again rather than changed locally.
            if (account == epoch && open) load()
        }
    }

    /** Sign-out or replacement. The visit is consumed and the switch
     *  state returns to off for the next account. */
    fun forget() {
        // Incremented before onClosed() so that this account's in-flight reads and writes find a
        // changed epoch and change nothing.
        epoch++
        onClosed()
        loginHistoryEnabled = false
        settingLoginHistory = false
    }

    companion object {
        private const val TAG = "ValsaLiaUI"

        private const val POWERED = "powered"

        /** The explainer under the switch. */
        const val TEXT_EXPLAINER =
            "Keeps the last 20 sign-ins for each account in your family: time, " +
                "internet address, app and device. Each person sees their own here. " +
                "Off by default; turning it off deletes everyone's."

        /** The empty record's reading. */
        const val TEXT_NONE_YET = "No sign-ins yet."

        /** The reading for a fetch that failed. */
        const val TEXT_LOAD_FAILED = "Couldn't load sign-ins."

        /** The powered role's closed-state reading. */
        const val TEXT_OFF_POWERED =
            "Sign-in history is off. Turn it on above to keep the last 20 sign-ins."

        /** The member role's closed-state reading. */
        const val TEXT_OFF_MEMBER = "Sign-in history is off for this family account."
    }
}
