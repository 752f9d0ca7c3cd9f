/*
 * Sends install outcomes to every collector of results, and a collector that starts late first
 * gets the most recent event.
 */
package com.valsalia.android.update

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Process-wide stream of install outcomes. */
object InstallEvents {
    private val flow = MutableSharedFlow<InstallEvent>(
        replay = 1,
        extraBufferCapacity = 7,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val results: SharedFlow<InstallEvent> = flow.asSharedFlow()

    internal fun publish(event: InstallEvent) {
        // The buffer drops its oldest events when full, so tryEmit never fails and a slow
        // collector loses old events instead of the caller being blocked.
        flow.tryEmit(event)
    }
}
