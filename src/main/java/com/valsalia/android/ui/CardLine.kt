package com.valsalia.android.ui

/**
 * What goes on one row.
 *
 * When there is a [state] it is the whole line; otherwise the line is the chips followed by the
 * reported value, if any.
 */
data class CardLine(
    val name: String?,
    val chips: List<String>,
    val state: String?,
    val reported: String?,
) {
    /**
     * A state replaces both chips and reported value; a null reported value adds nothing. Null
     * when there is nothing to say.
     */
    val words: String?
        get() = rowCaption(name, if (state != null) listOf(state) else chips + listOfNotNull(reported))
}
