/*
 * Returns true if there is no last command or it finishes within timeoutMs, false on timeout.
 */
package com.valsalia.android.tunnel

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun TunnelController.awaitLastCommandForTest(timeoutMs: Long): Boolean {
    val job = last ?: return true
    return withTimeoutOrNull(timeoutMs) { job.join() } != null
}
