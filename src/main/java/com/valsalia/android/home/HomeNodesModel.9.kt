package com.valsalia.android.home

import com.valsalia.android.store.HomeNodeStore
import com.valsalia.core.logic.HomeNodeReading
import java.time.Instant
import kotlin.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class HomeNodesModel(
    private val store: HomeNodeStore,
    private val bridge: HomeTokenBridge,
    private val scope: CoroutineScope,
    private val work: CoroutineContext,
    private val clock: () -> Instant,
    private val pause: suspend (Duration) -> Unit,
) {
    private var foreground = false
    private var keyJob: Job? = null
    private var screenVisible = false
    private var served: Set<String>? = null
    private var statusTask: Job? = null
    /** The status loop while the list is watched; [statusTask] is its current round. */
    private var statusWatch: Job? = null

    companion object

    fun onScreenShown() {
        screenVisible = true
        followTheScreen()
        if (shown && devicePublicKey == null && keyJob?.isActive != true) {
            keyJob = scope.launch { readDevicePublicKey() }
        }
        if (served != null) scope.launch { settleAccount() }
    }

    fun onScreenHidden() {
        screenVisible = false
        followTheScreen()
    }

    fun onAppForeground() {
        foreground = true
        followTheScreen()
    }

    fun onAppBackground() {
        foreground = false
        followTheScreen()
    }

    /** Whether someone is looking at the list right now. */
    private fun watching(): Boolean =
        shown && screenVisible && foreground

    private fun followTheScreen() {
        if (watching()) {
            // Repeated show or foreground calls must not start a second loop.
            if (statusWatch?.isActive != true) {
                statusWatch = scope.launch {
                    while (isActive) {
                        refreshStatus()
                        // refreshStatus only launches a round and returns, so the pause runs from
                        // the launch. A round still going after refreshEvery is cancelled by the
                        // next one.
                        pause(HomeNodeReading.refreshEvery)
                    }
                }
            }
        } else {
            // Any one of shown, screenVisible or foreground turning false stops both the loop and
            // its current round.
            statusWatch?.cancel()
            statusWatch = null
            statusTask?.cancel()
            statusTask = null
        }
    }

    /** One pass of the status loop: ask each non-direct node for its status. */
    fun refreshStatus() {
        if (!watching()) return
        // Only one round writes status at a time, and a newer round replaces one still running.
        statusTask?.cancel()
        statusTask = scope.launch {
            val snapshot = try {
                io { store.snapshot() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed snapshot ends only this round. The loop tries again after the next
                // pause.
                return@launch
            }
            for ((id, token) in snapshot.nodes.mapNotNull { node ->
                snapshot.tokens[node.id]?.takeIf { it.isNotEmpty() }?.let { node.id to it }
            }) {
                ensureActive()
                if (isDirect(token)) {
                    // Direct nodes keep no reading, so any older entry is dropped.
                    if (id in status) status = status - id
                } else {
                    val reading = askStatus(token)
                    // A round cancelled during askStatus must not store its late reading.
                    ensureActive()
                    status = status + (id to HomeNodeReading(reading, clock()))
                }
            }
        }
    }

    /** Whether the bridge reports [token] as a direct link; false on failure. */
    private suspend fun isDirect(token: String): Boolean =
        try {
            withContext(work) { bridge.isDirect(token) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        } catch (e: LinkageError) {
            false
        }

}
