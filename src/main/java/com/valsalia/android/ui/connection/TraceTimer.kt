package com.valsalia.android.ui.connection

import android.os.Handler
import android.os.Looper
import kotlin.time.Duration

/**
 * A timer the trace can be wound with. [Main] counts real time on the main looper.
 */
interface TraceTimer {
    /**
     * Runs [action] after [delay].
     *
     * @return a handle; closing it before the timer fired forgets the action.
     */
    fun after(delay: Duration, action: () -> Unit): AutoCloseable

    companion object {
        /** A real timer, counted out on the main looper. */
        val Main: TraceTimer =
            object : TraceTimer {
                override fun after(delay: Duration, action: () -> Unit): AutoCloseable {
                    // A new Handler on the main looper each call, so the action always runs on the
                    // main thread whatever thread asks.
                    val handler = Handler(Looper.getMainLooper())
                    val tick = Runnable { action() }
                    handler.postDelayed(tick, delay.inWholeMilliseconds)
                    // removeCallbacks matches by identity, so closing drops only this tick, and
                    // does nothing once it has already run.
                    return AutoCloseable { handler.removeCallbacks(tick) }
                }
            }
    }
}
