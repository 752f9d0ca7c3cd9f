/*
 * Declares the speed test's network operations: a ping series, a download and an upload that each
 * take byte and stop callbacks, and a trace.
 */
package com.valsalia.core.engines

import kotlin.time.Duration
import okhttp3.HttpUrl

interface SpeedTestTransport {
    suspend fun pingSeries(host: String, count: Int, spacing: Duration): List<Double?>
    suspend fun download(url: HttpUrl, streams: Int, budgetBytes: Long, onBytes: (Long) -> Unit, shouldStop: (Long, Double) -> Boolean): Long
    suspend fun upload(url: HttpUrl, streams: Int, budgetBytes: Long, onBytes: (Long) -> Unit, shouldStop: (Long, Double) -> Boolean): Long
    suspend fun trace(url: HttpUrl): String?
}
