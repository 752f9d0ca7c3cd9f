package com.valsalia.android.tunnel

/**
 * Where every touch of the recording lands, in order.
 */
interface RecordingQueue {
    /** Runs [work] and waits for it, at most [NOW_WAIT_MS]. */
    fun now(work: () -> Unit)
    /** Queues [work] behind whatever already waits. */
    fun later(work: () -> Unit)
    /** [work] after [delayMs]. The handle cancels it if the queue has not started it. */
    fun after(delayMs: Long, work: () -> Unit): AutoCloseable
    /** Stop taking work. */
    fun close()

    /**
     * NOW_WAIT_MS of 10_000 holds a caller of now for at most ten seconds.
     */
    companion object {
        /** How long [now] waits for its work. */
        const val NOW_WAIT_MS: Long = 10_000

        /** A queue on one named thread. */
        fun thread(name: String = "zr-recording"): RecordingQueue = ThreadQueue(name)
    }
}
