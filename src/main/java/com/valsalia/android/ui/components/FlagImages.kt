package com.valsalia.android.ui.components

import androidx.compose.ui.graphics.ImageBitmap

/** Flag pictures looked up by country code. */
interface FlagImages {
    /**
     * Null when there is no picture for the code; flaggedText then keeps the emoji.
     */
    fun picture(code: String): ImageBitmap?

    /** Presence only. */
    fun has(code: String): Boolean
}
