package com.valsalia.core.logic

/**
 * Thousands separators without going through `String.format` or `NumberFormat`.
 */
object NumberText {
    /** 14123 -> "14 123", with a plain space as the separator. */
    fun grouped(n: Int): String = grouped(n.toLong())

    fun grouped(n: Long): String {
        // Only the sign is dropped, so Long.MIN_VALUE needs no negation.
        val digits = n.toString().removePrefix("-")
        val out = StringBuilder(digits.length + digits.length / 3 + 1)
        if (n < 0) out.append('-')
        for (i in digits.indices) {
            // A space goes before each digit whose remaining count is a multiple of three: "14123"
            // gets one before the third digit, giving "14 123".
            if (i > 0 && (digits.length - i) % 3 == 0) out.append(' ')
            out.append(digits[i])
        }
        return out.toString()
    }
}
