package com.valsalia.core.logic

import com.valsalia.core.config.PrefixComplement

/**
 * Recovery of the IPv4 address embedded in a NAT64 (DNS64) AAAA answer.
 *
 * RFC 6052 places the IPv4 at different byte offsets depending on the prefix
 * length, so every layout is tried.
 */
object NAT64 {
    /** Byte offsets where the IPv4 can sit, one layout per RFC 6052 prefix length. */
    private val layouts = listOf(
        Layout(intArrayOf(12, 13, 14, 15), reservedMustBeZero = false), // /96 — RFC 6052
        Layout(intArrayOf(9, 10, 11, 12), reservedMustBeZero = true), // /64
        Layout(intArrayOf(7, 9, 10, 11), reservedMustBeZero = true), // /56
        Layout(intArrayOf(6, 7, 9, 10), reservedMustBeZero = true), // /48
        Layout(intArrayOf(5, 6, 7, 9), reservedMustBeZero = true), // /40
        Layout(intArrayOf(4, 5, 6, 7), reservedMustBeZero = true), // /32
    )

    /** Whether any of [answers] is, or embeds, [contain]. */
    fun answers(answers: List<String>, contain: String): Boolean =
        answers.any { it == contain || candidates(it).contains(contain) }

    /** Every distinct IPv4 the AAAA answer could embed, in layout order. */
    fun candidates(ipv6: String): List<String> {
        // A non-literal gives no candidates, so answers() relies on exact equality alone.
        val bytes = parseIPv6(ipv6)
            ?: return emptyList()
        val out = mutableListOf<String>()
        for (layout in layouts) {
            // RFC 6052's "u" octet (bits 64..71, byte 8) must be zero in the
            // layouts that skip it; otherwise they carry no embedded IPv4.
            if (layout.reservedMustBeZero && bytes[8] != 0.toByte()) continue
            // The mask turns signed bytes into 0..255, so byte -64 prints as 192.
            val v4 = layout.bytes.joinToString(".") { (bytes[it].toInt() and 0xFF).toString() }
            if (v4 !in out) out.add(v4)
        }
        return out
    }

    /** The 16 octets of an IPv6 literal, via PrefixComplement's parser; null when not a literal. */
    private fun parseIPv6(text: String): ByteArray? =
        PrefixComplement.addressBytes(text, PrefixComplement.Family.V6)

    /**
     * bytes holds four indices into the 16 octets, in output order.
     */
    private class Layout(val bytes: IntArray, val reservedMustBeZero: Boolean)
}
