package com.valsalia.core.logic

/**
 * Turns what a scanner read into a bare code, or null if it isn't one.
 */
object ScannedCode {
    /** The normalized code if it is 4 to 32 characters of the allowed shape. */
    fun bare(raw: String): String? {
        // Length and character checks run on the normalized text, not the raw scan.
        val text = InviteCodeInput.normalized(raw)
        // ASCII letters, digits and hyphen only.
        if (text.length !in 4..32 || !text.all { it.code < 0x80 && (it.isLetterOrDigit() || it == '-') }) return null
        return text
    }
}
