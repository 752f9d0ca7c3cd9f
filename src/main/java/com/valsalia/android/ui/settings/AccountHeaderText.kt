package com.valsalia.android.ui.settings

/**
 * The texts shown in the account header.
 */
data class AccountHeaderText(
    val title: String,
    /** The status word, if any. */
    val status: String?,
    /** Second line, if any. */
    val subtitle: String?,
    /** The glyph's initials, if any. */
    val initials: String?
)
