package com.valsalia.android.tunnel

/**
 * What a notification channel's settings say, as plain values apart from the platform
 * channel object.
 */
data class NoticeChannelFacts(
    val importance: Int,
    val userSetImportance: Boolean,
    val userSetSound: Boolean,
    val lockscreenVisibility: Int,
    val vibrates: Boolean,
    val showsBadge: Boolean,
    val bypassesDnd: Boolean,
)
