/*
 * Keeps a rolling window of the latest speed samples, an optional stop value and the last
 * evaluation time, all under one lock. Threads can append concurrently and get copies back.
 */
package com.valsalia.core.engines

import com.valsalia.core.logic.SpeedSample
import com.valsalia.core.logic.SpeedStop

internal class PhaseRecorder {

    private val lock = Any()
    private val storage = ArrayList<SpeedSample>()
    private var stopped: SpeedStop? = null
    private var lastEvaluated = Double.NEGATIVE_INFINITY

    fun shouldEvaluate(at: Double, every: Double): Boolean = synchronized(lock) {
        // With every = 0.5, calls at 1.0 and 1.3 return true and then false. The first call passes
        // for any finite every, because the start is negative infinity.
        if (at - lastEvaluated < every) return@synchronized false
        lastEvaluated = at
        true
    }

    val samples: List<SpeedSample>
        get() = synchronized(lock) { storage.toList() }

    var stop: SpeedStop?
        get() = synchronized(lock) { stopped }
        set(value) = synchronized(lock) { stopped = value }

    fun append(s: SpeedSample) = synchronized(lock) {
        storage.add(s)
        // Trims the oldest samples so that at most keep remain, so adding the 121st sample drops
        // the first.
        if (storage.size > keep) storage.subList(0, storage.size - keep).clear()
    }

    private companion object {
        const val keep = 120
    }
}
