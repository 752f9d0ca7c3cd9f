package com.valsalia.android.ui

/** The texts the connection hero shows. */
data class HeroWords(
    val headline: String,
    /** Null when there is no session uptime to show. */
    val clock: String?,
    val place: String,
    val detail: String,
    val warning: String?,
)
