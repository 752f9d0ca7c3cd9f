package com.valsalia.core

public fun String.prefixCodePoints(n: Int): String {
    // Counts code points, so a surrogate pair is never split; n = 1 on a two-char emoji keeps both
    // chars.
    val len = codePointCount(0, length)
    if (len <= n) return this
    val endIndex = this.offsetByCodePoints(0, n)
    return substring(0, endIndex)
}

// Trims spaces and line breaks from both ends, using a fixed set of characters.
public fun String.trimmingWhitespacesAndNewlines(): String = trim {
    it == '\t' || it == ' ' || it == '\u00a0' || it == '\u1680' || it in '\u2000'..'\u200b' ||
        it == '\u202f' || it == '\u205f' || it == '\u3000' || it in '\n'..'\r' ||
        it == '\u0085' || it == '\u2028' || it == '\u2029'
}
