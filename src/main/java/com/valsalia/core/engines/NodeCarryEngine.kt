package com.valsalia.core.engines

import java.time.Duration
import java.time.Instant

/** Milliseconds between two instants. */
private fun millis(from: Instant, to: Instant): Long = Duration.between(from, to).toMillis()
