package com.valsalia.android.ui.speedtest

import com.valsalia.core.models.SpeedTestConfig

/**
 * Lowers a served [SpeedTestConfig] to a byte cap.
 */
object SpeedTestCeiling {

    /** Optional debug cap; null when unset. */
    @Volatile var debugCap: (() -> Long?)? = null

    /** The same config, its first field lowered to [cap] (at least zero) when [cap] is below the byte ceiling. */
    fun capped(config: SpeedTestConfig, cap: Long?): SpeedTestConfig = if (cap == null || cap >= config.byteCeiling) {
        // A cap at or above the ceiling could only raise it, so it is ignored.
        config
    } else {
        // A negative cap becomes zero.
        config.copy(cap.coerceAtLeast(0))
    }
}
