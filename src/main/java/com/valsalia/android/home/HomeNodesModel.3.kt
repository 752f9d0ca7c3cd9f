package com.valsalia.android.home

import android.util.Log
import com.valsalia.android.store.HomeNodeStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HomeNodesModel internal constructor(
    private val store: HomeNodeStore,
    private val scope: CoroutineScope,
    private val account: () -> Long?,
    private val accountPoll: Long,
    private val accountLooks: Int,
    private val accountLock: Mutex
) {
    companion object

    /** ids whose central rows are kept on an account change; null skips settling. */
    private var served: Set<String>? = null
    /**
     * This is only read and replaced with the account lock held, which keeps the single-flight
     * check sound.
     */
    private var accountJob: Job? = null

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
        val central = try {
            io { store.snapshot() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        // central rows recorded under another account
        val ours = central.nodes
            .filter { it.isFromCentral && central.accounts[it.id] != current }
        var removed = 0
        var touched = false
        for (node in ours) {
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
            val nodes = try {
                io { store.snapshot() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@withLock HomeNodeOwnership.StoreUnreadable
            }
            HomeNodeOwnership.of(nodes, nodeID, account())
        }
}
