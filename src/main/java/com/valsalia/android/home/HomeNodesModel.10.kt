package com.valsalia.android.home

import android.util.Log
import com.valsalia.android.store.HomeNodeSnapshot
import com.valsalia.android.store.HomeNodeStore
import com.valsalia.core.logic.HomeNodeStatus
import com.valsalia.core.models.HomeNode
import com.valsalia.core.models.HomeNodeStatusAnswer
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Excerpt: this file shows part of the class HomeNodesModel. It deals with signing out,
// reading and publishing the home node snapshot, and storing node changes in order.
// Members used here and declared elsewhere in the class:
//   private fun setNodes(list: List<HomeNode>)
//   private fun setBusy(on: Boolean)
//   private fun setRefreshing(on: Boolean)
//   private fun setMessage(text: String?)
//   private fun setStatus(map: Map<String, HomeNodeReading>)
//   val status: Map<String, HomeNodeReading>
//   private fun setSelectedNodeID(id: String?)
//   private fun setRelayOnly(on: Boolean)
//   private fun setTryRelayPort3478(on: Boolean)
//   private fun setKeyReplaced(on: Boolean)
//   private fun setHeld(keys: Set<String>)
//   private fun setCarriedInternet(map: Map<String, Boolean>)
//   val carriedInternet: Map<String, Boolean>
//   suspend fun setRelayOnly(on: Boolean)
//   suspend fun setTryRelayPort3478(on: Boolean)
//   private fun followTheScreen()
//   private suspend fun storing(what: String, write: () -> Unit): String?
//   private suspend fun quietly(write: () -> Unit)
//   suspend fun <T> ask(serially: Boolean, call: () -> String, decode: (String) -> T): T
class HomeNodesModel(
    private val store: HomeNodeStore,
    internal val bridge: HomeTokenBridge,
    private val scope: CoroutineScope,
    private val work: CoroutineContext,
    private val writes: Mutex,
) {
    internal class BridgeFailure(val text: String) : Exception(text)

    private var accountJob: Job? = null
    private var loaded = false
    private var readsAsked = 0L
    private var readsShown = 0L
    private var refreshJob: Job? = null
    private var screenVisible = false
    private var served: Set<String>? = null

    /**
     * A one-off status read through the bridge; [HomeNodeStatus.Unknown] when the bridge call fails.
     */
    private suspend fun askStatus(token: String): HomeNodeStatus =
        try {
            ask(serially = false, call = { bridge.nodeStatus(token) },
                decode = { HomeNodeStatusAnswer.decode(it) }
            ).status
        } catch (e: BridgeFailure) {
            // Only BridgeFailure maps to Unknown; other exceptions reach the caller.
            HomeNodeStatus.Unknown
        }

    /**
     * A VPN session came up for [nodeID] — [exit] is whether it carries the internet. Recorded
     * only when it differs from what is already known for that node.
     */
    fun onSessionUp(nodeID: String, exit: Boolean) {
        // An equal value is not written again, and any other change replaces the map with a new
        // one.
        if (carriedInternet[nodeID] != exit) setCarriedInternet(carriedInternet + (nodeID to exit))
    }

    /**
     * Reflect a sign-out immediately, then clear the stored account and selection and re-read
     * the store.
     */
    fun onSignedOut() {
        // The view state is reset synchronously, before the store writes below run in the
        // coroutine.
        setSelectedNodeID(null)
        refreshJob?.cancel()
        refreshJob = null
        accountJob?.cancel()
        accountJob = null
        // Reset so the next account starts with nothing served or loaded.
        served = null
        loaded = false
        screenVisible = false

        followTheScreen()
        setStatus(emptyMap())
        setMessage(null)
        setBusy(false)
        setRefreshing(false)
        scope.launch {
            quietly { store.currentAccount = null }
            quietly { store.selectedHomeNodeID = null }
            // Reload after both clears so the snapshot shows neither the account nor the
            // selection.
            reload()
        }
    }

    // ----- Internals ---------------------------------------------------------------------------

    /** Run [block] on the [work] context. */
    private suspend fun <T> io(block: () -> T): T = withContext(work) { block() }

    /**
     * A store write run under [writes], so writes from different callers land in the order they
     * took the lock.
     */
    private suspend fun inOrder(block: () -> Unit) {
        // io runs inside withLock, so the lock stays held until the write has finished on the work
        // context.
        writes.withLock { io(block) }
    }

    /**
     * Reload the snapshot for the views; null when the store can't be read.
     */
    private suspend fun reload(): HomeNodeSnapshot? {
        // Fold the read into the views only if nobody folded a NEWER read meanwhile: reads can
        // return in a different order than they were asked in, and the screen must never go back
        // to something an earlier read brought.
        val asking = ++readsAsked
        val read = try {
            io { store.snapshot() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The store could not be read: log it and leave the views as they are.
            Log.w("HomeNodes", "home nodes: the store could not be read (${e.javaClass.simpleName})")
            null
        }
        // A read is shown only if no later-asked read was shown first. For example, reads 1 and 2
        // are asked, and 2 returns first, so readsShown becomes 2. When 1 returns, 1 > 2 is false
        // and it is dropped.
        if (read != null && asking > readsShown) {
            readsShown = asking
            publish(read)
        }
        return read
    }

    /**
     * Show a read decided elsewhere, counting it as the newest read so that reads asked earlier
     * are not shown over it.
     */
    private fun adopt(read: HomeNodeSnapshot) {
        // Bumping readsAsked and matching readsShown to it makes every read already in flight
        // compare as not newer, so none of them can overwrite this one.
        ++readsAsked // an order decision, not a screen fold: reads already asked can't beat it
        readsShown = readsAsked
        publish(read)
    }

    /** Set the views from [read]; this replaces what they show, it doesn't merge. */
    private fun publish(read: HomeNodeSnapshot) {
        setNodes(read.nodes)
        setSelectedNodeID(read.selected)
        setRelayOnly(read.relayOnly)
        // True only when 3478 is among the listed alternate ports.
        setTryRelayPort3478(3478 in read.relayDebugAltPorts)
        // Held: the entries of the tokens map whose token is not empty.
        setHeld(read.tokens.filterValues { it.isNotEmpty() }.keys)
        setKeyReplaced(read.keyReplacedAt != null)
    }

    // ----- Writes ------------------------------------------------------------------------------

    /** Store [node], re-read, return whether it took. */
    private suspend fun upsert(node: HomeNode): Boolean = upserting(node) == null

    /**
     * Store [node], re-read the store, and return the store's error, or null when it went through.
     */
    private suspend fun upserting(node: HomeNode): String? {
        val error = storing("could not store the node: ") { store.upsertHomeNode(node) }
        // The store is re-read even when the write failed, so the views follow what the store
        // holds either way.
        reload()
        return error
    }

    /**
     * A setting's write: returns whether the store took it.
     */
    private suspend fun stored(what: String = "could not store the change: ", write: () -> Unit): Boolean =
        storing(what, write) == null

}
