package com.valsalia.android.tunnel

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.ensureActive

/** Runs [hand]; on cancellation, rethrows if the coroutine itself is no
 *  longer active, otherwise answers [silence]. */
private suspend inline fun <T> heard(silence: T, hand: () -> T): T = try {
    hand()
} catch (_: CancellationException) {
    // Rethrows only when the caller's own job is cancelled; a cancellation coming from inside
    // [hand] becomes [silence].
    coroutineContext.ensureActive()
    silence
}

/** Sleeps for [duration]; a cancellation only propagates if the calling
 *  coroutine itself is no longer active. */
private suspend fun nap(hands: FleetDriver.Hands, duration: Duration) =
    try {
        hands.sleep(duration)
    } catch (_: CancellationException) {
        // A cancelled sleep ends the nap early but does not end the caller while it is still
        // active.
        coroutineContext.ensureActive()
    }
