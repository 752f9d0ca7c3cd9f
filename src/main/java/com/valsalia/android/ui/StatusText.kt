package com.valsalia.android.ui

/**
 * What the status rails say, as pure data: the status line, the headline words, and the colour
 * state they change together in.
 */
data class StatusText(
    val status: String,
    val words: HeroWords,
    val tone: Tone,
)
