package com.valsalia.android.ui.brand

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlin.math.sqrt

/**
 * Pure geometry of the orb, derived from the button's box and the mark.
 */
internal object OrbGeometry {

    /** Slash tip fraction for the connecting and error marks. */
    const val INNER_FRAC = 0.530303f

    /** Start angle of the progress arc, in degrees. */
    const val RING_START = -90f

    /**
     * The slash's tip for [mark], expressed as a fraction of the full tip.
     */
    fun slashTip(mark: OrbMark): Float = when (mark) {
        OrbMark.Connected -> 1f
        // The reach is then 0.530303 × 99 / √2 ≈ 37.1, against about 70.0 for Connected's full
        // tip.
        OrbMark.Connecting, OrbMark.Error -> INNER_FRAC
        OrbMark.Disconnecting, is OrbMark.Idle -> 0f
    }

    /**
     * The slash's reach along its diagonal at [progress] of the full tip.
     */
    fun slashReach(progress: Float): Float = progress * FULL_TIP / sqrt(2.0).toFloat()

    /**
     * The progress arc, or null when there is none. The fill is clamped to
     * 0..1 and swept from [RING_START].
     */
    fun ringArc(fill: Double?): RingArc? =
        fill?.let { RingArc(RING_START, (it.coerceIn(0.0, 1.0) * 360.0).toFloat()) }

    /** The full slash tip. */
    const val FULL_TIP = 99f

    // Shared box geometry, as Dp, so both surfaces measure in one unit.
    val FRAME: Dp = 200.dp
    val BUTTON: Dp = 168.dp
    val HALO: Dp = 196.dp
    val STROKE: Dp = 10.dp
    /**
     * 168 − 10 = 158 dp, a radius of 79; half the stroke (5 dp) brings the ring's outer edge to 84
     * dp, the button's own radius.
     */
    val RING_DIAMETER: Dp = BUTTON - STROKE
    val SHADOW_RADIUS: Dp = 18.dp
    val SHADOW_Y: Dp = 8.dp
}
