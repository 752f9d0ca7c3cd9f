/*
 * Declares a TCP probe, by default to port 443 within two seconds, and host resolution.
 */
package com.valsalia.core.engines

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

interface TCPPing {
    suspend fun probe(host: String, port: Int = 443, timeout: Duration = 2.toDuration(DurationUnit.SECONDS)): Double?
    suspend fun resolve(host: String): String?
}
