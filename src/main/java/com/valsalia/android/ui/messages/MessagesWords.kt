package com.valsalia.android.ui.messages

/**
 * The inbox's own words on screen, decided here ahead of the composables.
 * A message's body is the server's and is not catalogued here.
 */
internal object MessagesWords {
    const val TITLE = "Messages"
    /**
     * Shown when the inbox read returns no rows.
     */
    const val EMPTY = "Nothing here yet."
}
