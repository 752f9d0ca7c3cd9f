package com.valsalia.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A fan-out group of child tasks launched in [scope]. Each [addTask] child's outcome is delivered
 * to one shared channel and read back in completion order with [next]. A child that throws or is
 * cancelled is delivered as [Finished.Unanswered] before its exception propagates.
 */
class TaskGroup<R>(
    private val scope: CoroutineScope,
    private val job: Job,
) {
    /**
     * One child's resolved outcome. [Answered] wraps the child's own result `R`; [Unanswered] means
     * the child failed or was cancelled.
     */
    sealed interface Finished<out R> {
        data class Answered<R>(val value: R) : Finished<R>

        data object Unanswered : Finished<Nothing>
    }

    /** Children started but not yet consumed via [next]. Owner-only; not thread-safe. */
    private var outstanding = 0

    /**
     * Outcomes in completion order. Unbounded, so a completing child's `trySend` never suspends
     * or fails for lack of buffer space.
     */
    private val finished: Channel<Finished<R>> = Channel(Channel.UNLIMITED)

    /**
     * Starts [body] as a child of the group. The child is counted as outstanding before it is
     * launched, and is started atomically so it always runs far enough to deliver an outcome.
     */
    fun addTask(body: suspend () -> R) {
        // Counted before launch, so a child that finishes before the next call to next() is still
        // waited for and consumed.
        outstanding += 1
        // ATOMIC makes the body start even if the scope is already cancelled, so the finally block
        // always runs and sends. Otherwise outstanding would exceed deliveries and next() would
        // wait forever.
        scope.launch(start = CoroutineStart.ATOMIC) {
            // Stays Unanswered unless body() returns normally.
            var outcome: Finished<R> = Finished.Unanswered
            try {
                outcome = Finished.Answered(body())
            } finally {
                // Always deliver, even if the child threw or was cancelled, so the collector's
                // per-child receive() can never hang on a missing outcome.
                finished.trySend(outcome)
            }
        }
    }

    /**
     * [addTask], but a no-op returning `false` once [job] is no longer active.
     */
    fun addTaskUnlessCancelled(body: suspend () -> R): Boolean {
        if (!job.isActive) return false
        addTask(body)
        return true
    }

    /**
     * The next finished outcome in completion order, or `null` once every started child has been
     * consumed.
     *
     * The receive runs in [kotlinx.coroutines.NonCancellable], so it completes even when the
     * calling coroutine is cancelled while waiting.
     */
    suspend fun next(): Finished<R>? {
        // With no children started, returns null at once without suspending.
        if (outstanding == 0) return null
        // Each counted child needs exactly one receive. A receive cut short by cancellation would
        // leave outstanding too high and strand that outcome in the channel.
        val outcome = withContext(NonCancellable) { finished.receive() }
        outstanding -= 1
        return outcome
    }

    /** Cancels [job]. */
    fun cancelAll() {
        job.cancel()
    }
}
