package com.valsalia.android.journal

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.valsalia.core.logic.MemoryFootprint

/**
 * The process's answer to the system saying memory is short (Android's onTrimMemory): a line on
 * the log naming the footprint at that moment.
 *
 * [ofTheApp] is the instance for the app process; the callbacks are instance state, so register
 * the one you read.
 */
class MemoryWarning(internal val footprint: MemoryFootprint) : ComponentCallbacks2 {

    /** The line the last warning left on the log; null for no warning yet. */
    @Volatile
    var said: String? = null
        /**
         * Only onTrimMemory writes this, and only once a line has been composed.
         */
        private set

    override fun onTrimMemory(level: Int) {
        // UI_HIDDEN (20) and BACKGROUND (40) fail isShortage and leave no line.
        if (!isShortage(level)) return
        // said is set inside the callback, so it changes only when the line is actually composed.
        Journal.sayOffThread(TAG, footprint::describe, footprintNotKnown) { memory ->
            text(memory).also { said = it }
        }
    }

    /**
     * Configuration changes carry nothing about memory, so there is nothing to answer.
     */
    override fun onConfigurationChanged(newConfig: Configuration) = Unit

    @Deprecated("Superseded by onTrimMemory since API 14, never called since API 34 (the vendor's reference)")
    override fun onLowMemory() = Unit

    /**
     * ofTheApp is built when the companion first loads, and it wraps the shared appFootprint.
     */
    companion object {
        /** What the log's line is keyed by. */
        private const val TAG = "ValsaLiaApp"

        /** The app process's instance. */
        val ofTheApp = MemoryWarning(appFootprint)

        /** The line as it lands on the log. */
        fun text(memory: String) = "MEMORY WARNING — $memory"

        /**
         * The levels the process answers: the running-process warnings (moderate, low, critical)
         * and the background levels from moderate up.
         */
        fun isShortage(level: Int) = level in 5 until 20 || level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE
    }
}
