package com.valsalia.android.update

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Holds a download while a network watch may stop it, and reports a stop by
 * the watch as [ApkDownload.Result.Network] rather than as a cancellation.
 *
 * The download runs as a child [async], so the watch can cancel the download
 * alone without cancelling the surrounding scope.
 */
internal object DownloadWatch {

    /** The note logged when the watch stops a download. */
    const val STOPPED = "auto-update: the download's network turned metered or went away — stopped"

    /**
     * Runs [download] with [observe] watching over it, turning a stop by the
     * watch into [ApkDownload.Result.Network] instead of a cancellation.
     *
     * A cancellation that did not come from the watch is re-thrown.
     */
    suspend fun held(
        observe: (() -> Unit) -> AutoCloseable,
        log: (String) -> Unit,
        download: suspend () -> ApkDownload.Result,
    ): ApkDownload.Result = coroutineScope {
        // The download runs as a child, so the watch can cancel it alone while this scope stays
        // active to turn the stop into a result.
        val running = async { download() }
        val stopped = AtomicBoolean(false)

        // The flag is set before the cancel, so when await throws because of the watch, stopped
        // already reads true.
        val subscription = observe {
            stopped.set(true)
            running.cancel()
        }
        try {
            running.await()
        } catch (cancelled: CancellationException) {
            // Only a cancellation caused by the watch becomes a Network result.
            if (!stopped.get()) throw cancelled

            // If the surrounding scope was cancelled as well, that cancellation wins.
            ensureActive()
            log(STOPPED)
            return@coroutineScope ApkDownload.Result.Network
        } finally {
            // The watch is closed on every path: a result, a failure or a stop.
            subscription.close()
        }
    }
}
