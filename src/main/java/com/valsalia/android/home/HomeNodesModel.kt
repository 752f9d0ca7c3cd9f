package com.valsalia.android.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.store.HomeNodeStore
import com.valsalia.core.logic.HomeNodeReading
import com.valsalia.core.models.HomeNode
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Holds the home node list and its readings as Compose state, so screens redraw when any of these
 * values is replaced.
 */
class HomeNodesModel(
    private val store: HomeNodeStore,
    internal val bridge: HomeTokenBridge,
    private val central: CentralAccess,
    private val scope: CoroutineScope,
    private val plan: () -> String,
    private val account: () -> Long,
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

    private var accountJob: Job? = null
    private var foreground = false
    private var keyJob: Job? = null
    private var loaded = false
    private var readsAsked = 0L
    private var readsShown = 0L
    private var refreshJob: Job? = null
    private var screenVisible = false
    private var served: Set<String>? = null
    private var statusTask: Job? = null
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
}
