package com.valsalia.android.ui.brand

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * The mark's geometry and brand colours. One source defines the proportions;
 * only the ring / route colours ([MarkGlyph] single-colour vs [markInColour]
 * two-colour) differ by item.
 *
 * All coordinates are in the mark's 64-unit artboard space, which the vector
 * assets are built to.
 */
object Brand {
    /** Artboard edge length the coordinates are authored against. */
    const val ARTBOARD: Float = 64f

    /** Ring circle radius (artboard units). */
    const val RING_RADIUS: Float = 18f

    /** Stroke width (artboard units): both the ring and the route line. */
    const val STROKE: Float = 6.5f

    /** Route line bottom-left endpoint (α, artboard units). */
    val ROUTE_FROM: Offset = Offset(14.3f, 49.7f)

    /** Route line top-right endpoint (β, artboard units). */
    val ROUTE_TO: Offset = Offset(49.7f, 14.3f)

    /** Ring stroke: white. */
    val RING: Color = Color(0xFFFFFFFF)

    /** Route β colour: #FFBF5B. */
    val ROUTE_BETA: Color = Color(0xFFFFBF5B)

    /** Tile gradient start: #1A212E. */
    val TILE_TOP: Color = Color(0xFF1A212E)

    /** Tile gradient end: #090C12. */
    val TILE_BOTTOM: Color = Color(0xFF090C12)
}
