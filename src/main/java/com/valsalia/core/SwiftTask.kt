/*
 * Provides cancellation helpers and a structured task group. withTaskGroup makes a child job of
 * the caller's job and hands the body a TaskGroup bound to that job's scope. On return or throw,
 * it waits for the group's children.
 */
package com.valsalia.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.time.Duration

public suspend fun taskIsCancelled(): Boolean = !currentCoroutineContext().isActive

/**
 * Catching the cancellation lets the caller return early instead of throwing; the coroutine stays
 * cancelled.
 */
public suspend fun sleepUnlessCancelled(duration: Duration) {
    try {
        delay(duration)
    } catch (_: CancellationException) { }
}

public suspend fun <R, T> withTaskGroup(body: suspend (TaskGroup<R>) -> T): T {
    val parent = currentCoroutineContext()
    val parentJob = parent[Job]
    val job = Job(parentJob)
    val scope = CoroutineScope(parent + job)
    val ctx = TaskGroup<R>(scope, job)
    try {
        return body(ctx)
    } catch(throwable: Throwable) {
        val cancel = throwable is CancellationException
        // Only non-cancellation failures cancel the group here, with the failure kept as the
        // cause.
        if (!cancel) job.cancel(CancellationException("the group's body threw", throwable))
        throw throwable
    } finally {
        // The group waits for all of its children, even when the caller is cancelled.
        job.complete()
        withContext(NonCancellable) { job.join() }
    }
}
