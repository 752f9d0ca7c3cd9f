package com.valsalia.android.ui.brand

import androidx.compose.ui.graphics.Color

/**
 * The orb's colour set for a mark.
 */
internal data class OrbColours(
    /** Outer halo wash. */
    val halo: Color,
    /** Drop-shadow tint. */
    val shadow: Color,
    /** Disc fill. */
    val disc: Color,
    /** Ring stroke, the glyph that reads against the disc. */
    val ring: Color,
    /** The slash stroke. */
    val slash: Color,
    /** Accent colour of the ghost ring. */
    val ghost: Color,
    /** Ghost-ring alpha for [OrbMark.Idle] with a target; zero hides it. */
    val ghostAlpha: Float,
    /** Progress-arc stroke. */
    val arc: Color,
)
