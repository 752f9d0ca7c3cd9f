package com.valsalia.android.ui

/**
 * Whether the notification permission prompt should be shown.
 */
internal fun interface NotificationAsk {
    fun takeAsk(): Boolean

    /**
     * Never suits callers that must not prompt, since it always answers false.
     */
    companion object {
        /** Never asks. */
        val Never = NotificationAsk { false }
    }
}
