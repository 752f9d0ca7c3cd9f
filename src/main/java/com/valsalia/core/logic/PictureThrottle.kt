package com.valsalia.core.logic

import java.time.Instant
import kotlin.time.Duration
import kotlin.time.toKotlinDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// A latest-wins, time-aware throttle.
//
// Hands on at most one value per `every` of logical time; whenever several values
// arrive inside one window only the newest is kept and handed on when the window
// ends.
//
// The clock is `now()` and the timer is the injected `schedule`, which returns a
// function that cancels the scheduled wake.
class PictureThrottle<Value>(
    private val every: Duration,
    private val now: () -> Instant = { Instant.now() },
    private val schedule: (Duration, () -> Unit) -> () -> Unit,
    private val deliver: (Value) -> Unit,
) {
    private class Held<V>(val value: V)

    private var handedAt: Instant? = null
    private var held: Held<Value>? = null
    private var cancelWake: (() -> Unit)? = null
    var isFinished: Boolean = false
        private set

    // Submit a fresh frame.
    fun offer(value: Value) {
        if (isFinished) return
        val now = now()
        val handedAt = handedAt
        if (handedAt == null) {
            hand(value, now)
            return
        }

        val since = java.time.Duration.between(handedAt, now).toKotlinDuration()
        if (cancelWake == null && since >= every) {
            hand(value, now)
            return
        }

        held = Held(value)
        if (cancelWake == null) {
            cancelWake = schedule(every - since, ::wake)
        }
    }

    // Release any held frame and stop. Safe to call repeatedly and after finishing.
    fun finish() {
        isFinished = true
        cancelWake?.invoke()
        cancelWake = null
        held?.let {
            held = null
            hand(it.value, now())
        }
    }

    private fun wake() {
        cancelWake = null
        held?.let {
            held = null
            hand(it.value, now())
        }
    }

    private fun hand(value: Value, at: Instant) {
        handedAt = at
        deliver(value)
    }

    companion object {
        fun mainActorAfter(scope: CoroutineScope): (Duration, () -> Unit) -> () -> Unit {
            return { after, fire ->
                val job: Job = scope.launch {
                    delay(maxOf(Duration.ZERO, after))
                    if (!isActive) return@launch
                    fire()
                }
                val cancel: () -> Unit = { job.cancel() }
                cancel
            }
        }
    }
}
