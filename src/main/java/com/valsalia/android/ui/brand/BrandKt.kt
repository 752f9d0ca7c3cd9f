/*
 * Builds the brand mark as Compose ImageVectors from Brand's geometry: a stroked ring plus a
 * straight route line, neither filled. markVector assembles both paths. The white glyph and the
 * light and dark two-colour variants are each built once as top-level vals, so every call to the
 * public accessors returns the same instances. markInColour chooses a variant by palette.dark
 * alone.
 */
@file:JvmName("BrandKt")

package com.valsalia.android.ui.brand

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import com.valsalia.android.ui.theme.ZrPalette

/**
 * Single-colour mark glyph: ring + β route both in flat white.
 */
val Brand.MarkGlyph: ImageVector get() = markGlyph

/** Two-colour mark: ring in the palette's label colour, route in its accent. */
fun Brand.markInColour(palette: ZrPalette): ImageVector =
    if (palette.dark) markInColourDark else markInColourLight

/**
 * Half of the 64-unit artboard, so the ring sits at its middle.
 */
private const val CENTRE = 32f

// Each vector is built from the stroke centre-line; strokes expand centred.
private val markGlyph = markVector(
    name = "valsaLiaMark",
    ringColour = Color.White,
    routeColour = Color.White,
)

private val markInColourLight = markInColourOf(ZrPalette.Light)

private val markInColourDark = markInColourOf(ZrPalette.Dark)

private fun markVector(name: String, ringColour: Color, routeColour: Color): ImageVector {
    val path = PathBuilder().apply {
        moveTo(CENTRE - Brand.RING_RADIUS, CENTRE)
        // A circle is drawn as two half arcs, because one arc cannot start and end on the same
        // point: with radius 18 it goes from (14, 32) over to (50, 32), then back.
        arcTo(Brand.RING_RADIUS, Brand.RING_RADIUS, 0f, true, true, CENTRE + Brand.RING_RADIUS, CENTRE)
        arcTo(Brand.RING_RADIUS, Brand.RING_RADIUS, 0f, true, true, CENTRE - Brand.RING_RADIUS, CENTRE)
    }
    // The 64-unit viewport maps onto a 24dp default size, so every artboard coordinate is scaled
    // by 24/64.
    return ImageVector.Builder(name, 24.dp, 24.dp, Brand.ARTBOARD, Brand.ARTBOARD).apply {
        addPath(
            pathData = path.nodes,
            fill = null,
            stroke = SolidColor(ringColour),
            strokeLineWidth = Brand.STROKE,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Miter,
        )
        // Added after the ring, so the route is drawn over it where they cross.
        addPath(
            pathData = PathBuilder().apply {
                moveTo(Brand.ROUTE_FROM.x, Brand.ROUTE_FROM.y)
                lineTo(Brand.ROUTE_TO.x, Brand.ROUTE_TO.y)
            }.nodes,
            fill = null,
            stroke = SolidColor(routeColour),
            strokeLineWidth = Brand.STROKE,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Miter,
        )
    }.build()
}

/**
 * Both two-colour variants share this vector name; only their colours differ.
 */
private fun markInColourOf(palette: ZrPalette): ImageVector = markVector(
    name = "valsaLiaMarkInColour",
    ringColour = palette.label,
    routeColour = palette.accent,
)
