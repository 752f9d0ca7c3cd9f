package com.valsalia.android.journal

import android.os.Debug
import com.valsalia.android.ui.settings.buildLine
import com.valsalia.core.logic.MemoryFootprint
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The app tape's launch line: this build and the process's memory, written once per process.
 */
object LaunchLine {
    private const val TAG = "ValsaLiaApp"

    fun text(buildLine: String, memory: String) =
        "app launched — $buildLine · memory $memory"

    // The line as written, or null before it has been.
    @Volatile var said: String? = null
        private set

    // Set by the first call, so the line is asked for once per process.
    private val done = AtomicBoolean(false)

    fun say(
        footprint: MemoryFootprint = appFootprint,
        line: String = buildLine,
    ): Boolean {
        if (!done.compareAndSet(false, true)) return false
        // The footprint is described off the caller's thread.
        Journal.sayOffThread(
            TAG,
            { footprint.describe() },
            footprintNotKnown,
        ) { memory -> text(line, memory).also { said = it } }
        return true
    }

    /** Test seam: lets a test say the line again. */
    internal fun forgetForTest() {
        done.set(false)
        said = null
    }
}

/**
 * The process's own memory footprint, rolled up from `/proc/self/smaps_rollup` together with
 * [Debug.getPss].
 */
val appFootprint: MemoryFootprint = MemoryFootprint {
    // Both sources are passed as lambdas, so neither the file nor the PSS is read until rollupMB
    // calls them.
    MemoryFootprint.rollupMB({ File("/proc/self/smaps_rollup").readText() }, { Debug.getPss() })
}

/** How a footprint with no reading describes itself. */
val footprintNotKnown: String = MemoryFootprint { null }.describe()
