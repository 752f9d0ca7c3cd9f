package com.valsalia.android.ui.messages

/**
 * Automation handles for the inbox: stable ids, decided here and nowhere
 * else, so automation and accessibility read one source.
 */
internal object MessagesTags {
    const val PAGE = "messages-page"
    const val LOADING = "messages-loading"
    const val ERROR = "messages-error"
    const val EMPTY = "messages-empty"
    const val LIST = "messages-list"
    const val BACK = "messages-back"

    /**
     * Row tags follow list position, not message identity: "message-0" is whichever row is first.
     */
    fun row(index: Int) = "message-$index"
}
