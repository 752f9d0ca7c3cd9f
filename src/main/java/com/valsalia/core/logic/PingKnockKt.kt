package com.valsalia.core.logic

import java.security.SecureRandom

private val hexDigits = "0123456789abcdef".toCharArray()

internal val secureRandom = SecureRandom()

// Hex (lowercase)

internal fun toHex(bytes: ByteArray): String {
    val out = CharArray(bytes.size * 2)
    for (i in bytes.indices) {
        val v = bytes[i].toInt() and 0xFF
        out[i * 2] = hexDigits[v ushr 4]
        out[i * 2 + 1] = hexDigits[v and 0x0F]
    }
    return String(out)
}

// The value of one ASCII hex digit (both cases): only [0-9a-fA-F].
// Unlike Character.digit(16) this rejects non-ASCII digit scripts.
internal fun asciiHexDigit(c: Char): Int? = when (c) {
    in '0'..'9' -> c.code - '0'.code
    in 'a'..'f' -> c.code - 'a'.code + 10
    in 'A'..'F' -> c.code - 'A'.code + 10
    else -> null
}

// An ASCII decimal with an optional leading '+' or '-'. Null for an empty
// string, a bare sign, any character outside [0-9], or a value that doesn't
// fit a Long.
internal fun asciiDecimalOrNull(s: String): Long? {
    if (s.isEmpty()) return null
    var i = 0
    val negative = s[0] == '-'
    if (s[0] == '+' || s[0] == '-') i++
    if (i >= s.length) return null // sign without digits
    var value = 0L
    while (i < s.length) {
        val c = s[i]
        if (c !in '0'..'9') return null
        val d = (c - '0').toLong()
        if (value > (Long.MAX_VALUE - d) / 10L) return null // overflow
        value = value * 10L + d
        i++
    }
    return if (negative) -value else value
}
