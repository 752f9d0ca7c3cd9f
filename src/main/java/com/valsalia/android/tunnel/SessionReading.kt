package com.valsalia.android.tunnel

/**
 * One reading of the carrying session's counters: the engine that reports
 * them and the text to show, if any.
 */
data class SessionReading(val engine: String, val text: String?)
