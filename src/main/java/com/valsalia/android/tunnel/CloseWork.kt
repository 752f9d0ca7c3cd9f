package com.valsalia.android.tunnel

/** Waits for the in-flight work to finish. */
internal suspend fun TunnelController.closeWork() {
    // Only the last command is joined, with no timeout; returns at once when none is set.
    val work = last
    if (work != null) work.join()
}
