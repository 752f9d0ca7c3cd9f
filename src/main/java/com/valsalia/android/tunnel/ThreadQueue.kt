/*
 * Runs recording work on one daemon thread in three ways: later queues it without waiting, now
 * waits for it up to RecordingQueue.NOW_WAIT_MS, and after schedules it and returns a cancel
 * handle. Once close has shut the executor down, each method catches the rejection and returns.
 */
package com.valsalia.android.tunnel

import android.util.Log
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The production queue: one named daemon thread behind its own scheduled
 * executor. Work offered after [close] is silently dropped.
 */
internal class ThreadQueue(name: String) : RecordingQueue {
    /**
     * Set by the thread factory when the executor creates its thread; volatile so that now, called
     * from other threads, sees it.
     */
    @Volatile private var thread: Thread? = null
    private val executor = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, name).apply { isDaemon = true }.also { thread = it }
    }.apply { removeOnCancelPolicy = true }

    override fun later(work: () -> Unit) {
        try { executor.execute { work() } } catch (e: RejectedExecutionException) { }
    }

    override fun now(work: () -> Unit) {
        // Running inline here is required: the single thread blocking on a future that only it
        // could run would never finish.
        if (Thread.currentThread() === thread) { work(); return }
        val future = try { executor.submit { work() } } catch (e: RejectedExecutionException) { return }
        // Wait at most 10 s; the work itself is left running.
        try {
            future.get(RecordingQueue.NOW_WAIT_MS, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            Log.w("ValsaLiaTunnel",
                "recording: an act on the queue did not end in 10000 ms; not waited for")
        } catch (throwable: ExecutionException) {
            Log.w("ValsaLiaTunnel",
                "recording: an act on the queue failed (${throwable.cause?.javaClass?.simpleName})")
        } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
    }

    override fun after(delayMs: Long, work: () -> Unit): AutoCloseable {
        val future = try {
            executor.schedule({ work() }, delayMs, TimeUnit.MILLISECONDS)
        } catch (e: RejectedExecutionException) { return AutoCloseable { } }
        // Cancelling does not interrupt work already running, and removeOnCancelPolicy drops the
        // cancelled task from the queue.
        return AutoCloseable { future.cancel(false) }
    }

    override fun close() { executor.shutdown() }
}
