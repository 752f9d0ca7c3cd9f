package com.valsalia.android.home

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.central.CentralUnreachable
import com.valsalia.android.store.HomeNodeSnapshot
import com.valsalia.android.store.HomeNodeStore
import com.valsalia.android.store.HomeNodeStoreUnreadable
import com.valsalia.android.ui.CentralAccessBlocked
import com.valsalia.core.client.CentralClientError
import com.valsalia.core.logic.HomeNodeAdmission
import com.valsalia.core.logic.HomeNodeReading
import com.valsalia.core.logic.HomeNodeRefresh
import com.valsalia.core.logic.HomeNodeRefreshAction
import com.valsalia.core.logic.HomeNodeStatus
import com.valsalia.core.models.BYONode
import com.valsalia.core.models.HomeNode
import com.valsalia.core.models.HomeNodeStatusAnswer
import com.valsalia.core.models.IdentityMinting
import com.valsalia.core.models.TokenInspection
import com.valsalia.core.models.TokenUnlockResult
import com.valsalia.core.storage.HomeIdentity
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The device's view of its home nodes. Holds the home node list and its readings as Compose state,
 * so screens redraw when any of these values is replaced. Reads that fail refuse with a visible
 * line instead of crashing.
 */
class HomeNodesModel(
    private val store: HomeNodeStore,
    internal val bridge: HomeTokenBridge,
    private val central: CentralAccess,
    private val scope: CoroutineScope,
    private val plan: () -> String,
    private val account: () -> Long?,
    private val work: CoroutineContext = Dispatchers.IO,
    // Off unless a debug lever has been set and answers true.
    private val planLever: () -> Boolean = { HomeNodesGate.debugPlanLever?.invoke() == true },
    private val clock: () -> Instant = { Instant.now() },
    private val pause: suspend (Duration) -> Unit = { delay(it) },
    private val accountPoll: Duration = 1.seconds,
    private val accountLooks: Int = 30,
) {
    companion object {
        const val RELAY_PORT_3478 = 3478
        private const val TAG = "HomeNodes"
        const val TEXT_BRIDGE_SILENT = "the bridge did not answer"
        const val TEXT_BRIDGE_UNINTELLIGIBLE = "the bridge answered unintelligibly"
        const val TEXT_NODE_NOT_STORED = "could not store the node: "
        const val TEXT_NOT_STORED = "could not store the change: "
        const val TEXT_NO_LIST = "could not fetch the list: "
        const val TEXT_NO_TOKEN = "there is no token for this node"
        const val TEXT_STORE_UNREADABLE = "could not read this device's home nodes"
        const val TEXT_TOKEN_NOT_STORED = "could not store the token: "
        const val TEXT_WRONG_PASSWORD = "Wrong password"
    }

    /**
     * This is only read and replaced with the account lock held, which keeps the single-flight
     * check sound.
     */
    private var accountJob: Job? = null
    private var foreground = false
    private var keyJob: Job? = null
    private var loaded = false
    private var readsAsked = 0L
    private var readsShown = 0L
    private var refreshJob: Job? = null
    private var screenVisible = false
    /**
     * Set to the central ids of Central's list at the end of each refresh pass that gets through
     * the whole list: the ids whose central rows are kept on an account change; null skips settling.
     */
    private var served: Set<String>? = null
    private var statusTask: Job? = null
    /** The status loop while the list is watched; [statusTask] is its current round. */
    private var statusWatch: Job? = null

    // Reads plan() and planLever() afresh on every access, so the answer can change between two
    // reads.
    val shown: Boolean
        get() = HomeNodesGate.shown(plan(), planLever())

    // Same test as shown, but against a plan the caller passes in rather than the current plan().
    fun drawnFor(shownPlan: String): Boolean =
        HomeNodesGate.shown(shownPlan, planLever())

    var nodes by mutableStateOf<List<HomeNode>>(emptyList())
        private set

    var busy by mutableStateOf(false)
        private set

    var refreshing by mutableStateOf(false)
        private set

    var message by mutableStateOf<String?>(null)
        private set

    var status by mutableStateOf<Map<String, HomeNodeReading>>(emptyMap())
        private set

    var devicePublicKey by mutableStateOf<String?>(null)
        private set

    var selectedNodeID by mutableStateOf<String?>(null)
        private set

    var relayOnly by mutableStateOf(false)
        private set

    var tryRelayPort3478 by mutableStateOf(false)
        private set

    var keyReplaced by mutableStateOf(false)
        private set

    private var held by mutableStateOf<Set<String>>(emptySet())

    var carriedInternet by mutableStateOf<Map<String, Boolean>>(emptyMap())
        private set

    private val minting = Mutex()
    private val bridgeLock = Mutex()
    private val writes = Mutex()
    private val accountLock = Mutex()

    // Completes once the first store read has finished, whether or not it succeeded.
    private val firstRead = CompletableDeferred<Unit>()

    // Completing in finally releases awaitFirstRead callers even when reload throws.
    init {
        scope.launch {
            try {
                reload()
            } finally {
                firstRead.complete(Unit)
            }
        }
    }

    // fromCentral and addedHere split nodes by isFromCentral, so every node is in exactly one of
    // them. Each read filters the list again.
    val fromCentral: List<HomeNode>
        get() = nodes.filter { it.isFromCentral }

    val addedHere: List<HomeNode>
        get() = nodes.filter { !it.isFromCentral }

    // True after the first read ends, even when that read failed.
    val firstReadDone: Boolean
        get() = firstRead.isCompleted

    suspend fun awaitFirstRead() {
        firstRead.await()
    }

    fun loadOnce() {
        // Only the first call refreshes. Later calls return even if that refresh failed, because
        // loaded is never reset.
        if (loaded) return
        loaded = true
        onRefresh()
    }

    fun onRefresh() {
        // A refresh already running is joined rather than started again.
        if (refreshJob?.isActive == true) return
        // Status is refreshed only after the central fetch returns, in the same job. Another
        // refresh is refused until both steps finish.
        refreshJob = scope.launch {
            refreshFromCentral()
            refreshStatus()
        }
    }

    /** Bring Central's list of this owner's block nodes down onto this device. */
    suspend fun refreshFromCentral() {
        busy = true
        refreshing = true
        try {
            val list = try {
                central.call { api -> api.myBYONodes() }
            } catch (e: CancellationException) {
                // Rethrow only if this coroutine itself was cancelled; a cancellation that comes
                // from the call while the coroutine is still active just ends the refresh quietly.
                if (!kotlin.coroutines.coroutineContext.isActive) throw e
                return
            } catch (e: CentralAccessBlocked) {
                // Blocked access ends the refresh without setting a message.
                return
            } catch (e: Exception) {
                message = "could not fetch the list: ${fetchFailure(e)}"
                return
            }
            val replaced = mutableListOf<String>()
            var someNotTaken = false
            accountLock.withLock {
                // Read once, then hold it for the whole pass.
                val snapshot = try {
                    io { store.snapshot() }
                } catch (e: CancellationException) {
                    // Rethrown so the general catch below does not swallow cancellation.
                    throw e
                } catch (e: Exception) {
                    // Nothing of Central's list is taken when the store cannot be read.
                    message = "could not read this device's home nodes"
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
                message = "Token updated: ${replaced.joinToString(", ")}. Enter the node's password again."
            } else if (!someNotTaken) {
                // The message is cleared only when every node was taken and none came back locked;
                // otherwise any earlier message stays.
                message = null
            }
        } finally {
            // Runs on every exit, including the early returns and cancellation, so the busy and
            // refreshing flags are always reset.
            busy = false
            refreshing = false
        }
    }

    /** A row this device already holds the token of: Central's block fingerprint is now kept for it. */
    private fun refreshAdopted(action: HomeNodeRefreshAction.Adopt, id: String) {
        store.saveCentralBlockFingerprint(action.fingerprint, id)
    }

    /** settles the central rows against the current account, under the account lock. */
    suspend fun settleAccount() = accountLock.withLock { settleLocked() }

    /** caller holds the account lock */
    private suspend fun settleLocked() {
        val claimed = served ?: return
        val current = account() ?: run {
            // Single-flight: if a watch is already running, let it finish.
            if (accountJob?.isActive == true) return
            // no account yet: look for one a bounded number of times, then settle again
            accountJob = scope.launch {
                // With accountLooks 3 and accountPoll 500 ms, the watch gives up after about 1.5
                // s. A count of zero or less makes no look.
                repeat(accountLooks) {
                    delay(accountPoll)
                    if (account() != null) {
                        // This takes the lock again: the watch runs as its own coroutine, outside
                        // the caller's hold, and Mutex is not reentrant.
                        settleAccount()
                        return@launch
                    }
                }
            }
            return
        }
        // a store that cannot be read leaves the rows as they are
        val snapshot = try {
            io { store.snapshot() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        // central rows recorded under another account
        val others = snapshot.nodes
            .filter { it.isFromCentral && snapshot.accounts[it.id] != current }
        var removed = 0
        var touched = false
        for (node in others) {
            if (node.id in claimed) {
                // a served row moves to the current account
                quietly { store.saveCentralRowAccount(current, node.id) }
                touched = true
            } else {
                // any other row is forgotten
                quietly { store.forgetNode(node.id) }
                touched = true
                removed++
            }
        }
        // logged once per settle, never per row
        if (removed > 0) {
            Log.i("HomeNodes", "home nodes: $removed row(s) another account took removed")
        }
        // Re-read once under the lock after any write.
        if (touched) reload()
    }

    /**
     * who owns this node now? reads the store under the account lock; a store that
     * cannot be read gives StoreUnreadable.
     */
    suspend fun ownership(nodeID: String): HomeNodeOwnership =
        accountLock.withLock {
            val snapshot = try {
                io { store.snapshot() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@withLock HomeNodeOwnership.StoreUnreadable
            }
            HomeNodeOwnership.of(snapshot, nodeID, account())
        }

    fun onAccount(id: Long?) {
        if (id == null) return
        scope.launch {
            // An unreadable store leaves the current account untouched.
            val current = try {
                io { store.snapshot() }.account
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope is not swallowed by the generic catch below.
                throw e
            } catch (e: Exception) {
                return@launch
            }
            if (current != id) {
                quietly { store.currentAccount = id }
            }
        }
    }

    private suspend fun restore(
        byo: BYONode,
        id: String,
        fingerprint: String,
        snapshot: HomeNodeSnapshot,
    ): Boolean {
        val token = snapshot.tokens[id] ?: return false
        val inspected = try {
            inspect(token)
        } catch (e: BridgeFailure) {
            return false
        }
        // A token the bridge rejects drops the site from the store and returns false without
        // touching displaced nodes.
        if (!inspected.ok) {
            quietly { store.deleteHomeNodeToken(id) }
            quietly { store.deleteCentralBlockFingerprint(id) }
            return false
        }
        var chosen = token
        val keep = inspected.nodePub
        val displaced = HomeNodeAdmission.displaced(id, keep, snapshot.nodes)
        var settled = inspected
        // While the token is locked, prefer an unlocked token of a displaced node with the same key.
        for (old in displaced) {
            // Stops at the first unlocked token with a matching key; a locked result never
            // replaces the current choice.
            if (!settled.locked) break
            val stored = snapshot.tokens[old.id] ?: continue
            val candidate = try {
                inspect(stored)
            } catch (e: BridgeFailure) {
                return false
            }
            if (candidate.ok && !candidate.locked && candidate.nodePub == settled.nodePub) {
                chosen = stored
                settled = candidate
            }
        }
        // Displaced nodes are retired only after every candidate token has been inspected, so a
        // bridge failure above returns before anything is retired.
        for (old in displaced) retire(old, id)
        // The site is rewritten only when a displaced node's token replaced the held one.
        if (chosen != token) {
            try {
                inOrder {
                    store.saveHomeNodeToken(chosen, id)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = "could not store the token: ${e.message}"
                return false
            }
        }
        // The fingerprint is linked to the id only after any token change was stored.
        quietly { store.saveCentralBlockFingerprint(fingerprint, id) }
        return upsert(HomeNode(
            id = id,
            name = byo.name,
            nodePub = settled.nodePub,
            locked = settled.locked,
            centralID = byo.id,
        ))
    }

    /*
     * Forgets a node that another entry replaces: its token and its Central
     * fingerprint go, and if it was the selected node the selection moves to
     * the replacing entry.
     */
    private suspend fun retire(displaced: HomeNode, inFavourOf: String) {
        quietly { store.deleteHomeNodeToken(displaced.id) }
        quietly { store.deleteCentralBlockFingerprint(displaced.id) }
        if (selectedNodeID == displaced.id) {
            quietly { store.selectedHomeNodeID = inFavourOf }
        }
    }

    /**
     * Returns whether the node was stored, so the screen knows when to close.
     */
    suspend fun addScanned(raw: String, name: String): Boolean {
        // When the screen is not shown, nothing is checked or stored, and the caller sees false.
        if (!shown) return false
        // A null centralID sends the node down the duplicate check, not the replacement path.
        return add(raw, name, HomeNode.manualID(), null)
    }

    /** Launches [addScanned] without waiting for the outcome. */
    fun onAdd(raw: String, name: String) {
        // The Boolean is dropped here; failures still reach the user through setMessage.
        scope.launch { addScanned(raw, name) }
    }

    /**
     * Checks the token, then stores it and the node. Any failure is reported
     * through the message and the node is not added.
     */
    private suspend fun add(
        token: String,
        name: String,
        id: String,
        centralID: Long? = null,
        centralFingerprint: String? = null
    ): Boolean {
        try {
            ensureIdentity()
        } catch (e: CancellationException) {
            throw e
        } catch (e: HomeIdentity.Failure) {
            message = e.message
            return false
        } catch (e: HomeNodeStoreUnreadable) {
            message = "could not read this device's home nodes"
            return false
        } catch (e: Exception) {
            message = HomeIdentity.Failure.CannotStore().message
            return false
        }

        val inspected = try {
            inspect(token)
        } catch (e: BridgeFailure) {
            message = e.text
            return false
        }
        if (!inspected.ok) {
            message = inspected.errorText
            return false
        }

        val nodes = try {
            val snapshot = io { store.snapshot() }
            // The fresh snapshot is adopted before the duplicate and displacement checks, so those
            // checks see what the store holds.
            adopt(snapshot)
            snapshot.nodes
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message = "could not read this device's home nodes"
            return false
        }

        if (centralID == null) {
            // A plain scan must not add a node whose key is already listed.
            val clash = HomeNodeAdmission.check(inspected.nodePub, nodes)
            if (clash is HomeNodeAdmission.Duplicate) {
                message = "Already in the list as \"${clash.of.name}\"."
                return false
            }
        } else {
            // A Central-directed node replaces every entry it displaces.
            for (displaced in HomeNodeAdmission.displaced(id, inspected.nodePub, nodes)) {
                // Displaced entries are retired before the new token is saved, so a later failure
                // still leaves them retired.
                retire(displaced, inFavourOf = id)
            }
        }

        // The token is stored before the node record is written.
        try {
            // A failed token save returns before the node is built, so no record is written
            // without its token.
            inOrder { store.saveHomeNodeToken(token, id) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message = "could not store the token: ${e.message}"
            return false
        }

        // The fingerprint is optional; failing to store it does not stop the add.
        if (centralFingerprint != null) quietly { store.saveCentralBlockFingerprint(centralFingerprint, id) }

        val node = HomeNode(
            id = id,
            name = name,
            nodePub = inspected.nodePub,
            locked = inspected.locked,
            centralID = centralID
        )
        return upsert(node)
    }

    private suspend fun inspect(token: String): TokenInspection =
        ask(serially = true, { bridge.inspect(token) }, { TokenInspection.decode(it) })

    private suspend fun ensureIdentity() {
        minting.withLock {
            val current = io { store.snapshot() }
            // Re-checked under the lock, so a caller that waited here returns instead of minting a
            // second identity.
            if (current.hasIdentity) return

            // Set only inside the minting callback, so it stays null when no new seed is minted,
            // and the device key is then left untouched.
            var minted: String? = null
            val blob = withContext(work) {
                HomeIdentity.identity(store) {
                    bridge.mintIdentity().also { seed ->
                        minted = IdentityMinting.decode(bridge.identityPublicKey(seed)).wgPub
                    }
                }
            }
            // The identity blob is secret material; wipe it once it is no longer needed.
            blob.fill(0)
            minted?.let { devicePublicKey = it }
        }
    }

    private suspend fun readDevicePublicKey() {
        val blob = io { store.loadHomeIdentity() } ?: return
        try {
            val minting = ask(
                serially = true,
                { bridge.identityPublicKey(blob) },
                { IdentityMinting.decode(it) },
            )
            // A failed decode or an empty key clears the device key to null.
            devicePublicKey =
                if (minting.ok && minting.wgPub.length > 0) minting.wgPub else null
        } catch (_: BridgeFailure) {
            // A bridge failure leaves the device public key unchanged.
        } finally {
            // Runs on success, on bridge failure and on any other exception, so the loaded blob is
            // always zeroed.
            blob.fill(0)
        }
    }

    suspend fun unlock(node: HomeNode, password: ByteArray): Boolean =
        unlocking(node, password).opened

    /**
     * Unlock a home-node token with the user's own password. The password CLEARS in finally, success
     * or failure.
     */
    internal suspend fun unlocking(node: HomeNode, password: ByteArray): UnlockOutcome {
        fun refused(s: String): UnlockOutcome {
            message = s
            return UnlockOutcome(false, s)
        }

        return try {
            // When the screen is not shown, the outcome carries no text, message is left as it
            // was, and the password is still cleared.
            if (!shown) {
                UnlockOutcome(false, null)
            } else {
                val token: String? = try {
                    val snapshot: HomeNodeSnapshot = io { store.snapshot() }
                    snapshot.tokens[node.id]
                } catch (e: CancellationException) {
                    // Rethrown so that coroutine cancellation is not turned into a refusal
                    // message.
                    throw e
                } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                    // This return leaves unlocking itself, and the outer finally still zeroes the
                    // password.
                    return refused("could not read this device's home nodes")
                }
                if (token == null) {
                    return refused("there is no token for this node")
                }
                // Busy is set only once a token exists, and the finally below clears it on every
                // exit, including the early returns.
                busy = true
                try {
                    val result: TokenUnlockResult = try {
                        ask(true, { bridge.unlock(token, password) }, { it -> TokenUnlockResult.decode(it) })
                    } catch (failure: BridgeFailure) {
                        return refused(failure.text)
                    }
                    when (result.ok) {
                        true -> {
                            try {
                                inOrder { store.saveHomeNodeToken(result.token, node.id) }
                            } catch (e: CancellationException) {
                                throw e
                            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                                return refused("could not store the token: " + e.message)
                            }
                            val shell: HomeNode =
                                HomeNode(node.id, node.name, node.nodePub, false, node.centralID)
                            // A null result means the node was stored. Any text is handed back in
                            // the outcome.
                            val s: String? = upserting(shell)
                            if (s == null) {
                                message = null
                                Log.i("HomeNodes", "home nodes: " + node.id + " unlocked")
                                UnlockOutcome(true, null)
                            } else {
                                UnlockOutcome(false, s)
                            }
                        }
                        false -> {
                            refused(if (result.wrongPassword) "Wrong password" else result.errorText)
                        }
                    }
                } finally {
                    busy = false
                }
            }
        } finally {
            password.fill(0)
        }
    }

    /**
     * The screen's unlock entry point: [unlocking] on the scope, its outcome handed to [done].
     * The password clears when [unlocking] ends.
     */
    public fun onUnlock(node: HomeNode, password: ByteArray, done: (UnlockOutcome) -> Unit) {
        // The caller must not reuse the password array, because unlocking zeroes it before done
        // runs.
        scope.launch { done(unlocking(node, password)) }
    }

    /** Stores [node] as the selected home node and reloads once that was stored. */
    public suspend fun select(node: HomeNode) {
        if (!shown) {
            return
        }
        // The screen reloads only when the store write reported success.
        if (!stored { store.selectedHomeNodeID = node.id }) {
            return
        }
        reload()
    }

    public fun onSelect(node: HomeNode) {
        if (!shown) {
            return
        }
        // The selection is recorded at once, before the launched store write completes.
        selectedNodeID = node.id
        scope.launch { select(node) }
    }

    // Clear the selected node in memory and in the store; reload only if the write went through.
    fun onClearSelection() {
        // With nothing selected there is no store write and no reload.
        if (selectedNodeID == null) return
        // Cleared before the write starts, so the in-memory selection stays null even if the store
        // write fails.
        selectedNodeID = null
        scope.launch {
            val cleared = stored { store.selectedHomeNodeID = null }
            if (cleared) reload()
        }
    }

    // Rename a relay. Central relays, blank names and unchanged names are left alone.
    suspend fun rename(
        node: HomeNode,
        to: String,
    ) {
        if (!shown || node.isFromCentral) return
        val trimmed = to.trim()
        // Compared after trimming, so renaming "Home" to " Home " does nothing.
        if (trimmed.isEmpty() || trimmed == node.name) return
        // Only the name changes; id, nodePub, locked and centralID are carried over.
        upsert(HomeNode(node.id, trimmed, node.nodePub, node.locked, node.centralID))
    }

    fun onRename(node: HomeNode, to: String) {
        scope.launch { rename(node, to) }
    }

    // Forget a relay, then reload. Central relays are not forgotten.
    suspend fun forget(node: HomeNode) {
        if (!shown || node.isFromCentral) return
        // The result of stored is ignored here, so reload runs whether or not the forget was
        // written, unlike the setting writes below.
        stored { store.forgetNode(node.id) }
        reload()
    }

    fun onForget(node: HomeNode) {
        scope.launch { forget(node) }
    }

    // Whether tapping this row can start a connect: the relay must be unlocked and held.
    fun canConnect(node: HomeNode): Boolean = !node.locked && node.id in held

    // Persist the relay-only setting, then reload if the write went through.
    suspend fun setRelayOnly(on: Boolean) {
        if (!shown) return
        if (!stored { store.homeRelayOnly = on }) return
        reload()
    }

    // Launch the relay-only write on the model's scope.
    fun onRelayOnlyChanged(on: Boolean) {
        scope.launch { setRelayOnly(on) }
    }

    // The port-3478 toggle: on stores [3478] as the alternative relay ports, off stores none;
    // then reload if the write went through.
    suspend fun setTryRelayPort3478(on: Boolean) {
        if (!shown) return
        if (!stored { store.homeRelayDebugAltPorts = if (on) listOf(RELAY_PORT_3478) else emptyList() }) return
        reload()
    }

    // Launch the port-3478 write on the model's scope.
    fun onTryRelayPort3478Changed(on: Boolean) {
        scope.launch { setTryRelayPort3478(on) }
    }

    // The user saw the key-replacement notice: acknowledge it in the store, then reload.
    fun onKeyReplacementSeen() {
        if (!shown) return
        // Cleared at once, before the store is told; reload follows the acknowledge whatever its
        // outcome.
        keyReplaced = false
        scope.launch {
            quietly { store.acknowledgeKeyReplacement() }
            reload()
        }
    }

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
        if (carriedInternet[nodeID] != exit) carriedInternet = carriedInternet + (nodeID to exit)
    }

    /**
     * Reflect a sign-out immediately, then clear the stored account and selection and re-read
     * the store.
     */
    fun onSignedOut() {
        // The view state is reset synchronously, before the store writes below run in the
        // coroutine.
        selectedNodeID = null
        refreshJob?.cancel()
        refreshJob = null
        accountJob?.cancel()
        accountJob = null
        // Reset so the next account starts with nothing served or loaded.
        served = null
        loaded = false
        screenVisible = false

        followTheScreen()
        status = emptyMap()
        message = null
        busy = false
        refreshing = false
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
        nodes = read.nodes
        selectedNodeID = read.selected
        relayOnly = read.relayOnly
        // True only when 3478 is among the listed alternate ports.
        tryRelayPort3478 = RELAY_PORT_3478 in read.relayDebugAltPorts
        // Held: the entries of the tokens map whose token is not empty.
        held = read.tokens.filterValues { it.isNotEmpty() }.keys
        keyReplaced = read.keyReplacedAt != null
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

    /**
     * Runs one local mutation in order and reports a failure to the screen.
     *
     * Returns null on success and the reason on failure.
     *
     * A cancellation is rethrown rather than reported: it is the scope ending.
     */
    private suspend fun storing(what: String, write: () -> Unit): String? =
        try {
            inOrder(write)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "$what${e.message}".also { message = it }
        }

    /**
     * Runs [write] in order and only logs a failure; nothing is reported to the screen.
     *
     * The log line names the exception type, not its message.
     */
    private suspend fun quietly(write: () -> Unit) {
        try {
            // A failure here is dropped after logging, so the caller cannot tell whether the write
            // was kept.
            inOrder(write)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("HomeNodes", "home nodes: a write was not kept (${e.javaClass.simpleName})")
        }
    }

    /**
     * Runs [call] on [work] and decodes its answer with [decode].
     *
     * With [serially] set, the call is made while holding [bridgeLock]. A failing call, or a
     * native library that cannot be linked, becomes a [BridgeFailure]; so does an answer that
     * [decode] rejects with an [IllegalArgumentException]. Cancellation is rethrown.
     */
    internal suspend fun <T> ask(
        serially: Boolean,
        call: () -> String,
        decode: (String) -> T,
    ): T {
        val payload =
            try {
                if (serially) {
                    // The lock is taken before switching to work, so it covers the whole call, and
                    // a waiting caller suspends rather than blocking a work thread.
                    bridgeLock.withLock { withContext(work) { call() } }
                } else {
                    withContext(work) { call() }
                }
            } catch (e: CancellationException) {
                // This catch must stay ahead of the Exception one, because CancellationException
                // is itself an Exception and would otherwise become a BridgeFailure.
                throw e
            } catch (e: Exception) {
                Log.w("HomeNodes", "home nodes: the token half did not answer (${e.javaClass.simpleName})")
                throw BridgeFailure("the bridge did not answer")
            } catch (e: LinkageError) {
                Log.w(
                    "HomeNodes",
                    "home nodes: the token half could not be loaded (${e.javaClass.simpleName})",
                )
                throw BridgeFailure("the bridge did not answer")
            }
        // Decoding runs after the lock is released and on the caller's context. A decode failure
        // other than IllegalArgumentException passes out unwrapped.
        return try {
            decode(payload)
        } catch (e: IllegalArgumentException) {
            Log.w(
                "HomeNodes",
                "home nodes: the token half's answer did not decode (${e.javaClass.simpleName})",
            )
            throw BridgeFailure("the bridge answered unintelligibly")
        }
    }

    /** Turns a failed fetch into a message for the operator. */
    private fun fetchFailure(e: Exception): String =
        when (e) {
            is CentralClientError -> e.friendlyMessage()
            is CentralUnreachable ->
                "Can't reach ValsaLia. This network isn't answering yet. " +
                    "Check the connection, then ask again."
            else -> CentralClientError.Transport(e.toString()).friendlyMessage()
        }

    /** What the token half couldn't do. */
    private class BridgeFailure(val text: String) : Exception(text)

    data class UnlockOutcome(val opened: Boolean, val said: String?)
}
