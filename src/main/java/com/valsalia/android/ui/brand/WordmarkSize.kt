package com.valsalia.android.ui.brand

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** The text sizes the wordmark uses. */
object WordmarkSize {
    /**
     * These sizes are in sp, so they scale with the user's font-size setting.
     */
    val LARGE_TITLE: TextUnit = 34.sp
    val TITLE: TextUnit = 28.sp
    val TITLE2: TextUnit = 22.sp
}
