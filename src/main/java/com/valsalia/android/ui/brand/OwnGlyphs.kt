/*
 * Builds two 24-unit white stroked ImageVectors once, when the object is first used. CircleDotted
 * computes twelve dot positions on a circle, and PersonBadgeClock parses four fixed SVG path
 * strings. Each path goes through PathParser to nodes and into the builder's addPath with no fill.
 */
package com.valsalia.android.ui.brand

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

import kotlin.math.cos
import kotlin.math.sin

/**
 * Glyphs this project draws itself, as white stroked vectors on a 24-unit
 * viewport.
 */
internal object OwnGlyphs {

    /**
     * A ring of twelve round dots.
     */
    val CircleDotted: ImageVector = ImageVector.Builder(
        name = "circle-dotted",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        // Twelve dots on a circle; each is a near-zero-length stroke drawn
        // with round caps.
        val cx = 12.0
        val cy = 12.0
        val r = 8.5
        val dashes = 12
        for (d in 0 until dashes) {
            // This steps 30 degrees per dot. Angle 0 puts the first dot at (20.5, 12), and since y
            // grows downward, positive angles move clockwise on screen.
            val theta = Math.toRadians(d * (360.0 / dashes))
            val xs = cx + r * cos(theta)
            val ys = cy + r * sin(theta)
            // Each dot is its own path. The 0.01-unit line segment gives the round cap something
            // to draw, so the 2.2 width makes a dot about 2.2 units across.
            addPath(
                pathData = PathParser().parsePathString(
                    "M${xs.toFloat()},${ys.toFloat()} l0.01,0",
                ).toNodes(),
                fill = null,
                stroke = SolidColor(Color.White),
                strokeAlpha = 1f,
                strokeLineWidth = 2.2f,
                strokeLineCap = StrokeCap.Round,
            )
        }
    }.build()

    /**
     * A person beside a clock badge.
     */
    val PersonBadgeClock: ImageVector = ImageVector.Builder(
        name = "person-badge-clock",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        for (d in listOf(
            "M5.5 7.5a3.5 3.5 0 1 0 7 0a3.5 3.5 0 1 0 -7 0",
            "M2.5 20c0 -3.6 2.8 -6 6.5 -6",
            "M12.5 16.5a4.5 4.5 0 1 0 9 0a4.5 4.5 0 1 0 -9 0",
            "M17 14.2v2.5l1.6 1",
        )) {
            // All four strokes share round caps and joins, so the open arcs and the clock hands
            // end rounded.
            addPath(
                pathData = PathParser().parsePathString(d).toNodes(),
                fill = null,
                stroke = SolidColor(Color.White),
                strokeAlpha = 1f,
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()
}
