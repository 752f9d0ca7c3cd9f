package com.valsalia.android.ui.qr

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Binds the camera once its provider arrives, unless [close] has already been called by then.
 * [close] unbinds a provider that has already arrived.
 */
class LateCameraBinding<P>(
    private val provider: ListenableFuture<P>,
    mainExecutor: Executor,
    private val bind: (P) -> Unit,
    private val unbind: (P) -> Unit,
    private val onFailure: (Exception) -> Unit,
) : AutoCloseable {

    private val closed = AtomicBoolean(false)

    init {
        // A provider that arrives after [close] is never bound.
        provider.addListener({
            // Runs on the main executor, so a close that lands before this check stops the bind.
            if (closed.get()) return@addListener
            try {
                // The listener fires only after the future is done, so get never blocks here. A
                // failed provider throws, and that goes to onFailure.
                bind(provider.get())
            } catch (e: Exception) {
                onFailure(e)
            }
        }, mainExecutor)
    }

    override fun close() {
        // Unbind only if the provider has already arrived. If it has not, the listener above sees the
        // closed flag and skips binding, so there is nothing to undo.
        if (closed.compareAndSet(false, true) && provider.isDone()) {
            try {
                unbind(provider.get())
            } catch (_: Exception) {
                // The provider failed or unbinding failed; there is nothing left to undo.
            }
        }
    }
}
