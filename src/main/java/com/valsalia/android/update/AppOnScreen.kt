package com.valsalia.android.update

import java.util.concurrent.atomic.AtomicInteger

/**
 * Whether any of the application's activities is started. A count rather than a flag,
 * so overlapping start and stop callbacks settle on the right answer whatever order
 * they land in.
 */
object AppOnScreen {
    private val onScreen = AtomicInteger(0)

    fun started() {
        onScreen.incrementAndGet()
    }

    fun stopped() {
        // Clamped at zero, so a stop without a matching start cannot hide a later start. For
        // example, stop then start leaves 1, not 0.
        onScreen.updateAndGet { if (it > 0) it - 1 else 0 }
    }

    val now: Boolean get() = onScreen.get() > 0
}
