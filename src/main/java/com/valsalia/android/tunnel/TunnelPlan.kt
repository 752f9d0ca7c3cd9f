package com.valsalia.android.tunnel

/**
 * True when [s] stands as a bare IPv4 literal — four groups of at most three digits, each
 * no more than 255.
 */
fun isIPv4Literal(s: String): Boolean {
    // Empty groups are kept, so "1..2.3" fails on an empty group and "1.2.3.4." fails with five
    // groups.
    val groups = s.split('.')
    if (groups.size != 4) return false
    for (g in groups) {
        if (g.isEmpty() || g.length > 3 || !g.all { it.isDigit() }) return false
        // A group with a leading zero is refused.
        if (g.length != 1 && g[0] == '0') return false
        // Three digits allow up to 999, so values 256 to 999 are refused here.
        if (g.toInt() > 255) return false
    }
    return true
}
