package com.valsalia.core.models

import com.valsalia.core.logic.foundationRegionNames

/**
 * Empty pieces are dropped: "a,,b," gives [a, b] and "" gives an empty list.
 */
internal fun String.splitOnCommaSwiftStyle(): List<String> = split(",").filter { it.isNotEmpty() }

/**
 * Flag emoji for a two-letter region code, or null if `code` isn't one.
 * Uppercases the input and shifts A..Z into the regional indicator symbols U+1F1E6..U+1F1FF.
 */
fun flagFor(code: String?): String? {
    if (code == null || code.length != 2) return null
    val upper = code.uppercase()
    val sb = StringBuilder()
    for (c in upper) {
        if (c !in 'A'..'Z') return null
        // Each letter maps by its offset from 'A'; 'U' (offset 20) becomes U+1F1FA.
        sb.appendCodePoint(0x1F1E6 + (c.code - 'A'.code))
    }
    return sb.toString()
}

/**
 * Region name for a two-letter region code. `null` when the code isn't two characters
 * long or no name is available.
 */
fun regionName(code: String): String? {
    if (code.length != 2) return null
    return foundationRegionNames[code.uppercase()]
}

/**
 * Whitespace-only input also yields null.
 */
internal fun trimmedOrNull(value: String?): String? =
    value?.trim()?.takeIf { it.isNotEmpty() }
