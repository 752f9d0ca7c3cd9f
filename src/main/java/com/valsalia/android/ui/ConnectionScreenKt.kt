package com.valsalia.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.Locale

/**
 * Composable that returns the current value of [clock] and refreshes it periodically while
 * [active]. The tick (every [periodMs], default 1s) makes time-derived UI re-evaluate when there
 * is no other state update.
 *
 * The polling coroutine is tied to the composition, and to the current [Lifecycle] via
 * `repeatOnLifecycle(STARTED)`: it only runs while the owner is at least STARTED and stops when it
 * drops below that, resuming on the next STARTED. `clock` is evaluated fresh when the effect
 * starts, so time-derived values re-evaluate immediately.
 */
@Composable
fun tickingNow(active: Boolean, clock: () -> Long, periodMs: Long = 1_000L): Long {
    val nowMs = remember { mutableLongStateOf(clock()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Restarts only when active or lifecycle changes; a new clock or periodMs takes effect only
    // then.
    LaunchedEffect(active, lifecycle) {
        // Refreshes even when inactive, so the value stays current as of the last toggle.
        nowMs.longValue = clock()
        if (!active) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) {
                // Reading before the delay updates immediately on each return to STARTED, not one
                // period later.
                nowMs.longValue = clock()
                delay(periodMs)
            }
        }
    }
    return nowMs.longValue
}

/**
 * The time from [since] to [now] as h:mm:ss, never negative. Formatted with
 * [Locale.ROOT] so the digits and separators do not change with the locale.
 */
fun uptime(since: Long, now: Long): String {
    // Partial seconds are dropped, and hours are not capped: since 0 and now 3_725_000 give 3725
    // s, shown as "1:02:05", and 100 hours shows as "100:00:00".
    val clock = maxOf(0L, (now - since) / 1000)
    return String.format(Locale.ROOT, "%d:%02d:%02d", clock / 3600, clock % 3600 / 60, clock % 60)
}
