package com.valsalia.android.tunnel

/**
 * The Go-owned `zr_*` calls, as a Kotlin-shaped indirection so callers can be unit-tested on a
 * plain JVM without the gomobile bridge being loaded.
 */

interface GoCalls {

    // Handle-keyed WireGuard.
    fun wgTurnOn(uapi: String, tunFd: Int): Int

    fun wgTurnOff(handle: Int)

    /**
     * The defaults let an implementation leave these calls out. Callers then get -1 or, for
     * xrStats, an empty string.
     */
    fun wgSetConfig(handle: Int, uapi: String): Long = -1L

    fun wgBumpSockets(handle: Int)

    fun wgCounters(handle: Int): String

    fun wgSetTrafficRecording(handle: Int, enabled: Boolean, journalPath: String, startedAt: Double): Int = -1

    // The xray bridge.
    fun xrStart(config: String, tunFd: Int, engine: String): String?

    fun xrStop(): String?

    fun xrSetTrafficRecording(enabled: Boolean, journalPath: String, startedAt: Double): Int = -1

    /**
     * An empty string means no stats are exposed.
     */
    fun xrStats(): String = ""

    fun xrCloseAll(): XrayClosed

    // The API gateway door.
    fun apigwDoorStart(request: String): String
    fun apigwDoorStop(handle: Long)

    // The protect seam.
    fun protect(on: Boolean): String?

    /** null when the wrapper does not expose counters. */
    fun protectCounts(): LongArray? = null
}
