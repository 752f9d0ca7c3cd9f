package com.valsalia.android.home

import android.util.Log
import com.valsalia.android.store.HomeNodeSnapshot
import com.valsalia.android.store.HomeNodeStore
import com.valsalia.core.models.HomeNode
import com.valsalia.core.models.TokenUnlockResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Home nodes screen: unlocking and selecting home nodes. Reads that fail refuse with a visible line
 * instead of crashing.
 */
public class HomeNodesModel(
    private val store: HomeNodeStore,
    internal val bridge: HomeTokenBridge,
    private val scope: CoroutineScope,
) {

    /** A refusal reported by the token bridge; [text] is shown to the user. */
    internal class BridgeFailure(val text: String) : Exception(text)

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

}
