package com.valsalia.core.models

/** App-wide ceiling on the bytes a speed test may transfer. */
object SpeedTestLimits {
    /**
     * Upper bound clamped() applies to byteCeiling; zero is the lower bound.
     */
    const val maxSpeedTestBytes: Long = 150L * 1024 * 1024  // 157_286_400
}
