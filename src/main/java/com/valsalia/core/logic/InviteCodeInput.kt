package com.valsalia.core.logic

/**
 * The invite-code box strips whitespace and uppercases.
 */
object InviteCodeInput {
    fun normalized(raw: String): String =
        raw.filter { !it.isWhitespace() }.uppercase()
}
