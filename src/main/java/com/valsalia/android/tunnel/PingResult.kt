/*
 * Ping round-trip times, where null marks a missing reply, with a phase and an optional failure.
 */
package com.valsalia.android.tunnel

data class PingResult(val rttMs: List<Double?>, val phase: String = "", val failure: TunnelFailure? = null)
