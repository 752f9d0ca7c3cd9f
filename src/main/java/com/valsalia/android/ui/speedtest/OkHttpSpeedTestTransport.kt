package com.valsalia.android.ui.speedtest

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Run blocking I/O on the requested dispatcher and cancel the blocking call if
 * the caller is cancelled.
 */
suspend fun <T> offCaller(
    io: CoroutineDispatcher,
    cut: () -> Unit,
    block:
        () -> T,
): T = coroutineScope {
    val work = async(io) { block() }
    try {
        work.await()
    } catch (cancelled: CancellationException) {
        // coroutineScope still waits for the blocked child, so cut() must abort it or cancelling
        // hangs until block returns.
        cut()
        throw cancelled
    }
}
