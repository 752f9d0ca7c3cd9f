package com.valsalia.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the body right away on the given scope and stores its result.
 * The result is awaited inside a NonCancellable block, so waiting for it
 * is not interrupted by cancellation of the caller.
 **/
public class ChildTask<T>(scope: CoroutineScope, body: suspend () -> T) {
    @Volatile private var answer: Answer<T>? = null
    /**
     * ATOMIC start means the body starts running even if the scope is cancelled before dispatch,
     * at least until its first suspension point.
     */
    private val job = scope.launch(start = CoroutineStart.ATOMIC) {
        answer = Answer(body())
    }

    public fun cancel() { job.cancel() }

    /**
     * Returns null if the task was cancelled before its body produced a value.
     **/
    public suspend fun value(): T? {
        withContext(NonCancellable) {
            job.join()
        }
        // Null both when the body was cancelled and when it threw, because the answer is stored
        // only after body() returns.
        return answer?.value
    }

    private class Answer<T>(val value: T)
}
