package com.valsalia.android.home

import android.util.Log
import com.valsalia.android.central.CentralAccess
import com.valsalia.android.central.CentralUnreachable
import com.valsalia.android.store.HomeNodeStore
import com.valsalia.core.client.CentralClientError
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HomeNodesModel(
    store: HomeNodeStore,
    bridge: HomeTokenBridge,
    central: CentralAccess,
    scope: CoroutineScope,
    plan: () -> Any?,
    account: () -> Any?,
    private val work: CoroutineContext,
    planLever: () -> Any?,
    clock: () -> Long,
    pause: suspend (Long) -> Unit,
    accountPoll: Long,
    accountLooks: Int,
) {
    companion object

    /** Serializes the bridge calls that must not overlap. */
    private val bridgeLock = Mutex()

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
            "$what${e.message}".also(this::setMessage)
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
