package com.valsalia.android.ui.brand

/**
 * Where the progress arc sits, in the canvas's own degrees.
 */
internal data class RingArc(val startDegrees: Float, val sweepDegrees: Float)
