package com.valsalia.android.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Numeric constants for [nodeCardShimmer]. Change them here, not at call sites.
 */
object NodeCardShimmer {
    /** Period of both the breath (ping-pong) and the band sweep (restart). */
    const val PERIOD_MS: Int = 1500
    /** Edge ring rest/lit alpha. */
    const val EDGE_LIT: Float = 0.45f
    /**
     * Values are interpolated from REST to LIT by breath (0 to 1). The edge rest stays above zero
     * so the ring never fully vanishes, while the ground fades to nothing.
     */
    const val EDGE_REST: Float = 0.06f
    /** Inner ground rest/lit alpha. */
    const val GROUND_REST: Float = 0.0f
    const val GROUND_LIT: Float = 0.06f
    /** Edge ring stroke width. */
    val edgeWidth: Dp = 1.5.dp
    /** Band width as a fraction of the card width. */
    const val BAND_WIDTH: Float = 0.6f
}
