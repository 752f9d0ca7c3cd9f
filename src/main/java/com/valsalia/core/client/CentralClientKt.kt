@file:JvmName("CentralClientKt")

package com.valsalia.core.client

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Response

/**
 * Read the body to bytes, then close the response. On failure the response is
 * closed on the IO dispatcher before the error is rethrown.
 */
internal suspend fun Response.readAllAndClose(call: Call): ByteArray {
    val bytes = try {
        readAll(call)
    } catch (e: Throwable) {
        closeOnIO(this)
        throw e
    }
    close()
    return bytes
}

/**
 * Read the body to bytes on [Dispatchers.IO]. A watcher cancels [call] if the
 * calling coroutine is cancelled before the read is done, so the blocking read
 * is interrupted.
 */
private suspend fun Response.readAll(call: Call): ByteArray = coroutineScope {
    val done = AtomicBoolean(false)
    // Started undispatched so the watcher is already waiting; a watcher cancelled before its first
    // run would skip its finally and never cancel the call.
    val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } finally {
            if (!done.get()) call.cancel()
        }
    }
    try {
        withContext(Dispatchers.IO) { body.bytes() }
    } finally {
        // Set before cancelling the watcher, whose finally then leaves a finished call alone.
        done.set(true)
        watcher.cancel()
    }
}
