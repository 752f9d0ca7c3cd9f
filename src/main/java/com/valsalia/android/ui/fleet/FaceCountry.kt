package com.valsalia.android.ui.fleet

/** A country the server face offers: its saved code, and what to call it. */
data class FaceCountry(
    val code: String,
    val name: String,
    val flag: String
)
