package com.valsalia.core.logic

import java.text.BreakIterator

/**
 * The rule for the password a person sets or changes, kept in one place so it isn't restated by
 * every surface that sets a password. Pure; no I/O.
 */
object NewPassword {
    /** A brand-new password, at least this many characters, or there is nothing to set. */
    const val minimumLength: Int = 8

    /** The hint shown with every field that sets a new password. */
    const val hint: String = "At least 8 characters."

    /** True when the password has at least `minimumLength` characters. */
    fun isLongEnough(password: String): Boolean = characterCount(password) >= minimumLength

    /** Grapheme-cluster count, via `BreakIterator.getCharacterInstance`: count the characters you
     *  see, not the UTF-16 units. */
    internal fun characterCount(text: String): Int {
        val it = BreakIterator.getCharacterInstance()
        it.setText(text)
        var n = 0
        // setText puts the iterator at the first boundary, so each next() is one grapheme cluster.
        // Empty text gives 0, and "e" plus a combining accent counts 1 though its length is 2.
        while (it.next() != BreakIterator.DONE) n++
        return n
    }
}
