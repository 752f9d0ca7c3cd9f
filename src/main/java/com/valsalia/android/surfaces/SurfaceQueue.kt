package com.valsalia.android.surfaces

import android.util.Log

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * A single daemon thread that runs a surface's posted work in order. Work
 * that throws is logged and does not stop the queue.
 */
class SurfaceQueue(name: String) {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, name).apply { isDaemon = true }
    }

    fun post(surface: String, work: () -> Unit) {
        executor.execute {
            try {
                work()
            } catch (e: Exception) {
                Log.w("ValsaLiaSurfaces", "surfaces: $surface was not told (${e.javaClass.name})")
            }
        }
    }

    /** Blocks until everything posted before it has run, or the timeout passes. */
    fun await(timeoutMs: Long): Boolean {
        val done = CountDownLatch(1)
        // With one thread running work in order, the count-down means all earlier work has
        // finished. On timeout it returns false while that work keeps running.
        executor.execute { done.countDown() }
        return done.await(timeoutMs, TimeUnit.MILLISECONDS)
    }
}
