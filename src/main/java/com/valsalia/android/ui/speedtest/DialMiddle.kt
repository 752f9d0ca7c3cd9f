package com.valsalia.android.ui.speedtest

/** What the middle of the dial shows. */
sealed class DialMiddle {
    data class Ready(val again: Boolean) : DialMiddle()
    /**
     * value may be null; caption and evidence never are.
     */
    data class Running(
        val caption: String,
        val value: String?,
        val evidence: String,
    ) : DialMiddle()
}
