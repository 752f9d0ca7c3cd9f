@file:JvmName("TileInkKt")

package com.valsalia.android.ui.dashboard

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.progressSemantics
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.valsalia.android.ui.theme.TilePalette

/**
 * A broken ring turning at a steady, linear pace: gap at top right, ends
 * rounded. Shown while a tile resolves.
 */
@Composable
fun TileSpinner(
    modifier: Modifier = Modifier,
    size: Dp = 15.dp,
    lineWidth: Dp = 2.dp,
) {
    val ink = TileInk.spinner(TilePalette.current)

    val transition = rememberInfiniteTransition(label = "tile-spinner")
    // A linear 0 to 360 over 900 ms is a steady 0.4° per millisecond. Because 360° and 0° draw the
    // same, each repeat restarts without a visible jump.
    val turn by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(TILE_SPINNER_TURN_MS, easing = LinearEasing)),
        label = "turn",
    )

    Canvas(
        modifier
            .size(size)
            .progressSemantics(),
    ) {
        // 43.2 + 273.6 = 316.8, so the gap is the 86.4° from 316.8° round to 43.2°. The round caps
        // shorten it a little at each end.
        rotate(degrees = turn, pivot = center) {
            // Canvas arcs measure clockwise from 3 o'clock; the wedge opens at
            // 43.2° and runs 273.6° through down and left.
            drawArc(
                color = ink,
                startAngle = 43.2f,
                sweepAngle = 273.6f,
                useCenter = false,
                style = Stroke(width = lineWidth.toPx(), cap = StrokeCap.Round),
            )
        }
    }
}

/** One full turn of the spinner, in milliseconds. */
const val TILE_SPINNER_TURN_MS = 900
