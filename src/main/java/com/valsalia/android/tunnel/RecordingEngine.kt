package com.valsalia.android.tunnel

import com.valsalia.core.logic.RoutePolicy

/**
 * The engine the recording goes through.
 */
interface RecordingEngine {
    /** Turns traffic recording on or off, writing to [journalPath]; [startedAtEpoch] marks the start. */
    fun setTrafficRecording(enabled: Boolean, journalPath: String, startedAtEpoch: Double): Boolean
    /** The engine's current route policy. */
    val routePolicy: RoutePolicy?
    /** Whether this process runs an engine. */
    val engineRuns: Boolean
}
