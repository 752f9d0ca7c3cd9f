package com.valsalia.android.ui.access

/** Fixed sentences shown by the access UI. */
object AccessWords {
    /**
     * Plain constants, not string resources; every locale sees this English text.
     */
    const val PAUSED_DETAIL = "Switched off by whoever invited you."
    const val ENDED_DETAIL = "Your devices are kept — as soon as access is extended, everything works again."
}
