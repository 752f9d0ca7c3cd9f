package com.valsalia.android.ui.settings

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.core.models.DeviceStats
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * What the Traffic screen shows, and the state machine behind it.
 *
 * Nothing outlives the account that produced it: switching account
 * advances the epoch, and a reply begun under the old one is not allowed
 * to land.
 */
internal class TrafficModel(
    private val central: CentralAccess,
    private val scope: CoroutineScope,
) {

    /** Null means not read on this visit. */
    var stats: DeviceStats? by mutableStateOf(null)
        private set

    /**
     * Set only by a failed live read; a successful live read and every visit change clear it.
     */
    var error: String? by mutableStateOf(null)
        private set

    /**
     * A read is happening. With [stats] already set this is a refresh and
     * the numbers stay in place; without them it is an initial read.
     */
    var loading: Boolean by mutableStateOf(false)
        private set

    /**
     * Advances on every account change. A reply begun under an older value
     * is dropped. The session only guards the visit; this one guards the
     * data.
     */
    private var epoch = 0

    /** Advances every time the screen is opened or closed. */
    private var session = 0

    /** True only while the screen is on screen. */
    private var open = false

    /**
     * The read in flight, if any; cancelled whenever a new read starts or the visit ends.
     */
    private var loadJob: Job? = null

    /**
     * Clears before loading, so numbers from an earlier visit never show while the new read runs.
     */
    fun onOpened() {
        open = true
        session++
        clearVisit()
        load()
    }

    fun onClosed() {
        open = false
        session++
        clearVisit()
    }

    /** Drops whatever the previous visit left, including a read still in flight. */
    private fun clearVisit() {
        loadJob?.cancel()
        loadJob = null
        loading = false
        stats = null
        error = null
    }

    /** Re-read on intent. Ignored while a read is already running. */
    fun reload() {
        if (!open || loading) {
            return
        }
        load()
    }

    private fun load() {
        loadJob?.cancel()
        val session = this.session
        val epoch = epoch
        // Counts every read begun; a newer read makes older ones dead even within the same visit
        // and account.
        val ordinal = ++reads
        loading = true
        // A read is live only while it is the latest one begun, under the
        // visit and the account it began under.
        fun live(): Boolean = session == this.session && epoch == this.epoch && ordinal == reads

        loadJob = scope.launch {
            try {
                val read = central.call { client -> client.myStats(30) }
                if (!live()) {
                    return@launch
                }
                stats = read
                error = null
                Log.i(TAG, "traffic: the usage read (${read.daily.size} day(s))")
            } catch (err: CancellationException) {
                throw err
            } catch (err: Exception) {
                if (!live()) {
                    return@launch
                }
                error = accountMessage(err, TEXT_LOAD_FAILED)
                Log.w(TAG, "traffic: the usage could not be read (${err.javaClass.simpleName})")
            } finally {
                // Only the live read clears the flag; a superseded one would otherwise clear it
                // while the newer read is still running.
                if (live()) {
                    loading = false
                }
            }
        }
    }

    /**
     * Drop everything this model holds — called when the account changes.
     * Advancing the epoch is what keeps a reply already in flight from
     * landing.
     */
    fun forget() {
        epoch++
        onClosed()
    }

    companion object {
        private const val TAG = "ValsaLiaUI"

        const val TEXT_LOAD_FAILED = "Couldn't load usage."
    }

    private var reads = 0
}
