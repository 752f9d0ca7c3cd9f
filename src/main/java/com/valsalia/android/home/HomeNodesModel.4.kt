package com.valsalia.android.home

import com.valsalia.android.store.HomeNodeSnapshot
import com.valsalia.android.store.HomeNodeStore
import com.valsalia.core.logic.HomeNodeAdmission
import com.valsalia.core.models.BYONode
import com.valsalia.core.models.HomeNode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HomeNodesModel(
    private val store: HomeNodeStore,
    private val scope: CoroutineScope,
    private val account: () -> Long?,
) {

    private class BridgeFailure(val text: String) : Exception(text)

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
        held: HomeNodeSnapshot,
    ): Boolean {
        val token = held.tokens[id] ?: return false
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
        val focussed = HomeNodeAdmission.displaced(id, keep, held.nodes)
        var settled = inspected
        // While the token is locked, prefer an unlocked token of a displaced node with the same key.
        for (old in focussed) {
            // Stops at the first unlocked token with a matching key; a locked result never
            // replaces the current choice.
            if (!settled.locked) break
            val stored = held.tokens[old.id] ?: continue
            val weakened = try {
                inspect(stored)
            } catch (e: BridgeFailure) {
                return false
            }
            if (weakened.ok && !weakened.locked && weakened.nodePub == settled.nodePub) {
                chosen = stored
                settled = weakened
            }
        }
        // Displaced nodes are retired only after every candidate token has been inspected, so a
        // bridge failure above returns before anything is retired.
        for (old in focussed) retire(old, id)
        // The site is rewritten only when a displaced node's token replaced the held one.
        if (chosen != token) {
            try {
                inOrder {
                    store.saveHomeNodeToken(chosen, id)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setMessage("could not store the token: ${e.message}")
                return false
            }
        }
        // The fingerprint is linked to the id only after any token change was stored.
        quietly { store.saveCentralBlockFingerprint(fingerprint, id) }
        return upsert(HomeNode(
            id = id,
            name = byo.name,
            publicKey = settled.nodePub,
            locked = settled.locked,
            byoId = byo.id,
        ))
    }
}
