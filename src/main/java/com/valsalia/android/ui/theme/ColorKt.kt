package com.valsalia.android.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val LocalZrPalette = staticCompositionLocalOf { ZrPalette.Dark }

/**
 * ORing in the opaque high byte makes alpha come only from the parameter, e.g. 0x3366CC becomes
 * 0xFF3366CC.
 */
internal fun ui(rgb: Long, alpha: Float = 1f): Color = Color(0xFF000000 or rgb).copy(alpha = alpha)

/** Returns `this` color with its alpha multiplied by [fraction]. */
fun Color.opacity(fraction: Float): Color = copy(alpha = this.alpha * fraction)
