package com.valsalia.android.store

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.asCoroutineDispatcher

/**
 * The single queue all hold work runs on, in arrival order. By default
 * it runs on one daemon thread named `zr-hold`; [heldBy] can redirect it.
 */
object HoldQueue {
    /**
     * A daemon thread does not keep the process alive at exit.
     */
    private val thread = Executors.newSingleThreadExecutor { r ->
        Thread(r, "zr-hold").apply { isDaemon = true }
    }

    /**
     * When set, queued work runs on this executor instead of the hold thread.
     */
    @Volatile
    internal var heldBy: java.util.concurrent.Executor? = null

    /**
     * heldBy is read on each submit, so setting it moves later work only; work already handed to
     * an executor stays there.
     */
    private val queue = Executor { r -> (heldBy ?: thread).execute(r) }

    /** The coroutine face of [queue]. */
    val dispatcher: kotlinx.coroutines.CoroutineDispatcher = queue.asCoroutineDispatcher()

    /** Counts the presses taken. */
    private val taken = AtomicLong()

    fun execute(work: Runnable) = queue.execute(work)

    /** The number of presses taken so far. */
    val presses: Long get() = taken.get()

    /**
     * The increment is atomic, so presses can be counted from any thread.
     */
    fun pressTaken() {
        taken.incrementAndGet()
    }
}
