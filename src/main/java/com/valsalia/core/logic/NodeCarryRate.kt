/*
 * Converts bytes over milliseconds to kilobits per second; for example, 65,536 bytes in 512 ms
 * gives 1,024.
 */
package com.valsalia.core.logic

object NodeCarryRate {
    const val minBytes: Long = 65_536L
    const val minMs: Long = 100L

    fun kbps(bytes: Long, ms: Long): Long? {
        if (ms <= 0L) return null
        if (bytes >= minBytes || ms >= minMs) return (bytes * 8L) / ms
        return null
    }
}
