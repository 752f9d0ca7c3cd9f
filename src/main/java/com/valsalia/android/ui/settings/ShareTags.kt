/*
 * Lists the fixed tags of the share-code sheet's parts; each value starts with share-, and lookups
 * match it by exact text.
 */
package com.valsalia.android.ui.settings

/** The share-code sheet's stable tags. */
object ShareTags {
    const val BACK: String = "share-back"
    const val TITLE: String = "share-title"
    const val UNAVAILABLE: String = "share-unavailable"
    const val LOADING: String = "share-loading"
    const val ERROR: String = "share-error"
    const val TRY_AGAIN: String = "share-try-again"
    const val SQUARE: String = "share-code-square"
    const val VALUE: String = "share-code-value"
    const val COPY: String = "share-code-copy"
    const val FOOTER: String = "share-footer"
    const val SEND: String = "share-send"
}
