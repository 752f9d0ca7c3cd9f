package com.valsalia.android.ui.settings

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.core.client.CentralClientError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Settings family row's state: it reads the roster and never changes it.
 *
 * A 403 or 404 marks the roster as unavailable; any other failure is only
 * logged. A read whose answer arrives after a newer read started, or after
 * the account changed, is dropped.
 */
class FamilyRowModel(private val central: CentralAccess, private val scope: CoroutineScope) {
    /** Null until a read has answered. */
    var summary: String? by mutableStateOf(null)
        private set

    /** True when the server refused or did not find the roster. */
    var unavailable: Boolean by mutableStateOf(false)
        private set

    /** True while a read is in flight. */
    var loading: Boolean by mutableStateOf(false)
        private set

    /** Bumped on every account change, so a read started for the previous
     *  account draws nothing.
     */
    private var epoch = 0
    private var reads = 0

    /**
     * Read the roster behind the row. Only the latest read for the current
     * account updates the state.
     */
    fun load() {
        // Each load takes a new number. A later load or reset bumps reads, so this read's answer
        // is then dropped.
        val read = ++reads
        // Captured so that a forget() during the call also drops this answer.
        val account = epoch
        loading = true
        scope.launch {
            try {
                central.call { it.familyRoster() }.let { roster ->
                    if (read == reads && account == epoch) {
                        summary = familySummary(roster)
                        // A success clears an unavailable mark left by an earlier 403 or 404.
                        unavailable = false
                        Log.i(TAG, "settings: the family row read (${roster.members.size} member(s))")
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled launch ends instead of being logged as a failure.
                throw e
            } catch (e: Exception) {
                // A stale failure changes nothing and is not logged either.
                if (read != reads || account != epoch) return@launch
                // Only 403 and 404 mark the roster unavailable. Other failures leave summary and
                // unavailable as they were.
                if (e is CentralClientError.Server &&
                    (e.statusCode == 403 || e.statusCode == 404)
                ) {
                    unavailable = true
                }
                Log.w(TAG, "settings: the family row could not be read (${failureWord(e)})")
            } finally {
                // Only the current read clears loading, so an orphaned read cannot hide a newer
                // read in flight.
                if (read == reads && account == epoch) loading = false
            }
        }
    }

    /** Forget the drawn state and orphan any read in flight. */
    fun reset() {
        // Orphans the read in flight even though the account is unchanged.
        reads++
        summary = null
        unavailable = false
        loading = false
    }

    /** For an account change: reset, and orphan every read started for the
     *  previous account.
     */
    fun forget() {
        // Bumped before reset, so reads from the old account stay orphaned.
        epoch++
        reset()
    }

    private companion object {
        /** Log tag of the UI. */
        const val TAG = "ValsaLiaUI"
    }
}
