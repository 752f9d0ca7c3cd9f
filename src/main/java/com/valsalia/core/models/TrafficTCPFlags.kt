/*
 * Wraps a TCP flag bit mask as an inline serializable value. It provides bitwise union, a subset
 * test, named single-bit constants and a text summary of the SYN, FIN and RST bits.
 */
package com.valsalia.core.models

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/** TCP标志位集合 */
@JvmInline
@Serializable
value class TrafficTCPFlags(val rawValue: Int) {
    /**
     * Bitwise OR, so adding a flag that is already present changes nothing.
     */
    operator fun plus(other: TrafficTCPFlags): TrafficTCPFlags =
        TrafficTCPFlags(rawValue or other.rawValue)

    /**
     * True only when every bit of member is set. For example, 0x12 contains ack but not fin+syn
     * (0x03).
     */
    operator fun contains(member: TrafficTCPFlags): Boolean =
        (rawValue and member.rawValue) == member.rawValue

    /** 摘要：按SYN、FIN、RST顺序列出置位的标志 */
    val summary: String
        get() = buildList {
            if (contains(syn)) add("SYN")
            if (contains(fin)) add("FIN")
            if (contains(rst)) add("RST")
        }.joinToString(" ")

    companion object {
        val fin = TrafficTCPFlags(0x01)
        val syn = TrafficTCPFlags(0x02)
        val rst = TrafficTCPFlags(0x04)
        val psh = TrafficTCPFlags(0x08)
        val ack = TrafficTCPFlags(0x10)
        val urg = TrafficTCPFlags(0x20)
    }
}
