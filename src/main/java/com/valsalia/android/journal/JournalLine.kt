package com.valsalia.android.journal

/** Turns text into one journal line: line breaks and controls removed,
 * addresses masked, length bounded. */
internal object JournalLine {
    /**
     * @param text the raw text.
     * @return one sanitized, masked, bounded line.
     */
    fun of(text: String): String = bounded(mask(controlsOut(oneLine(text))))

    /** Masks IPv6 matches that have an address's shape, then IPv4 matches. */
    fun mask(text: String): String =
        ipv6Pattern.replace(text) {
            val body = it.value.substringBefore('%')
            val colons = body.count { c -> c == ':' }
            val dotted = '.' in body.substringAfterLast(':')
            // A compressed form, eight groups, or six groups before a dotted tail.
            val valid = "::" in body || colons == 7 || (dotted && colons == 6)
            if (valid) "" else it.value
        }.replace(ipv4Pattern, "")

    const val CUT = '\u0018'

    /** The UTF-8 size a line is bounded to. */
    const val MAX_LINE_BYTES = 8_192

    private fun oneLine(text: String): String =
        if (newline.containsMatchIn(text)) newline.replace(text, "") else text

    /** Tabs become spaces; other ISO control characters are dropped. */
    private fun controlsOut(text: String): String =
        if (text.none { it.isISOControl() }) text
        else buildString(text.length) {
            for (c in text) when {
                c == '\t' -> append(' ')
                c.isISOControl() -> Unit
                else -> append(c)
            }
        }

    /** Cuts text whose UTF-8 form is over [MAX_LINE_BYTES] at the last whole
     * code point within that size. */
    private fun bounded(text: String): String {
        if (text.length * 3 > MAX_LINE_BYTES && text.toByteArray().size > MAX_LINE_BYTES) {
            var total = 0
            var end = 0
            var i = 0
            while (i < text.length) {
                val codePoint = text.codePointAt(i)
                total += when {
                    codePoint < 0x80 -> 1
                    codePoint < 0x800 -> 2
                    codePoint < 0x10000 -> 3
                    else -> 4
                }
                if (total > MAX_LINE_BYTES) break
                end = Character.charCount(codePoint) + i
                i = end
            }
            return text.substring(0, end) + ""
        }
        return text
    }

    private val ipv6Pattern = Regex("")
    private val ipv4Pattern = Regex("")
    private val newline = Regex("")
}
