package com.valsalia.android.home

import android.util.Log
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.ui.CentralAccessBlocked
import com.valsalia.core.logic.HomeNodeRefresh
import com.valsalia.core.logic.HomeNodeRefreshAction
import com.valsalia.core.models.HomeNode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Excerpt: this file shows part of the class HomeNodesModel. This part holds the
// refresh of the device's home nodes against Central's list: it fetches the list,
// reads the local store under the account lock, works out what to keep, adopt,
// restore or install for each node, then settles and reloads.

/**
 * The device's view of its home nodes.
 */
class HomeNodesModel(
    private val central: CentralAccess,
    private val accountLock: Mutex,
) {
    companion object {
        const val TAG = "HomeNodes"
    }

    /**
     * Set to the central ids of Central's list at the end of each refresh pass that gets through
     * the whole list.
     */
    private var served: Set<String>? = null

    /** Bring Central's list of this owner's block nodes down onto this device. */
    suspend fun refreshFromCentral() {
        setBusy(true)
        setRefreshing(true)
        try {
            val list = try {
                central.call { api -> api.homeNodes() }
            } catch (e: CancellationException) {
                // Rethrow only if this coroutine itself was cancelled; a cancellation that comes
                // from the call while the coroutine is still active just ends the refresh quietly.
                if (!kotlin.coroutines.coroutineContext.isActive) throw e
                return
            } catch (e: CentralAccessBlocked) {
                // Blocked access ends the refresh without setting a message.
                return
            } catch (e: Exception) {
                setMessage("could not fetch the list: ${fetchFailure(e)}")
                return
            }
            val replaced = mutableListOf<String>()
            var someNotTaken = false
            accountLock.withLock {
                // Read once, then hold it for the whole pass.
                val snapshot = try {
                    io { readStore() }
                } catch (e: CancellationException) {
                    // Rethrown so the general catch below does not swallow cancellation.
                    throw e
                } catch (e: Exception) {
                    // Nothing of Central's list is taken when the store cannot be read.
                    setMessage("could not read this device's home nodes")
                    Log.w(TAG, "home nodes: the store could not be read; nothing of Central's list was taken (${e.javaClass.simpleName})")
                    return
                }
                adopt(snapshot)
                for (node in list) {
                    // Central's id is mapped to the local id form so lookups in the snapshot and
                    // in nodes use the same key.
                    val id = HomeNode.centralID(node.id)
                    val wasListed = nodes.any { it.id == id }
                    when (val action = HomeNodeRefresh.action(
                        wasListed,
                        snapshot.tokens[id] != null,
                        snapshot.fingerprints[id],
                        node.accessBlock,
                    )) {
                        HomeNodeRefreshAction.Keep -> Unit
                        is HomeNodeRefreshAction.Adopt -> quietly { refreshAdopted(action, id) }
                        is HomeNodeRefreshAction.Restore -> {
                            // A restore that did not happen counts as not taken.
                            if (!restore(node, id, action.fingerprint, snapshot)) someNotTaken = true
                        }
                        is HomeNodeRefreshAction.Install -> {
                            // A node that comes back locked needs its password entered again.
                            val added = add(node.accessBlock, node.name, id, node.id, action.fingerprint)
                            if (added && (nodes.firstOrNull { it.id == id }?.locked == true)) {
                                replaced += node.name
                            } else if (!added) someNotTaken = true
                        }
                    }
                }
                // Central's list is taken as served only after every node was handled.
                served = list.map { HomeNode.centralID(it.id) }.toSet()
                settleLocked()
            }
            reload()
            Log.i(TAG, "home nodes: ${list.size} from Central, ${replaced.size} locked by a new block${if (someNotTaken) ", some not taken" else ""}")
            // Name the nodes whose password has to be entered again.
            if (replaced.isNotEmpty()) {
                setMessage("Token updated: ${replaced.joinToString(", ")}. Enter the node's password again.")
            } else if (!someNotTaken) {
                // The message is cleared only when every node was taken and none came back locked;
                // otherwise any earlier message stays.
                setMessage(null)
            }
        } finally {
            // Runs on every exit, including the early returns and cancellation, so the busy and
            // refreshing flags are always reset.
            setBusy(false)
            setRefreshing(false)
        }
    }

}
