package com.valsalia.android.ui.components

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Dp

import com.valsalia.android.ui.motion.rememberAnimatorScale
import com.valsalia.android.ui.theme.ZrPalette

/** Peak alpha of the inside band, constant per theme. */
fun shimmerPeak(dark: Boolean): Float = if (dark) 0.20f else 0.08f

/** Band loop start (px): fully offscreen-left at p=0 → fully offscreen-right at p=1, so the
 *  band enters and leaves the card edge to edge. */
fun shimmerBandStart(phase: Float, width: Float): Float {
    val bandPx = width * NodeCardShimmer.BAND_WIDTH
    // Example, width 100: the band is 60 px, so phase 0 gives -60 (it spans -60..0), phase 0.5
    // gives 20 (it spans 20..80, centred) and phase 1 gives 100 (it spans 100..160).
    return -bandPx + (width + bandPx) * phase
}

/**
 * Identification shimmer for a detected node card: a breathing inner wash, a breathing edge
 * ring on the same phase, and a band of light sweeping across the card clipped to its shape.
 * Drawn over the content only; it does not touch semantics or input.
 */
@Composable
fun Modifier.nodeCardShimmer(corner: Dp = NodeCardEdge.corner): Modifier {
    // With animations disabled the shimmer is not drawn at all.
    if (rememberAnimatorScale() == 0f) return this
    val palette = ZrPalette.current
    val label = palette.label
    val peak = shimmerPeak(palette.dark)
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Reverse makes one full breath take two periods (up, then back down), so the band sweeps
    // twice per breath: once while brightening and once while dimming.
    val breath by transition.animateFloat(
        0f, 1f,
        infiniteRepeatable(
            tween(NodeCardShimmer.PERIOD_MS, easing = EaseInOut),
            RepeatMode.Reverse,
        ),
        label = "breath",
    )
    // Restart (not Reverse): one continuous sweep per period, linear so the only easing felt is
    // the breath's.
    val phase by transition.animateFloat(
        0f, 1f,
        infiniteRepeatable(
            tween(NodeCardShimmer.PERIOD_MS, easing = LinearEasing),
            RepeatMode.Restart,
        ),
        label = "band",
    )
    return drawWithContent {
        // Content is drawn first, so every shimmer layer paints over it.
        drawContent()
        val cornerPx = corner.toPx()
        // INNER GROUND: breath wash over the whole card.
        drawRoundRect(
            color = label.copy(alpha = NodeCardShimmer.GROUND_REST + breath * (NodeCardShimmer.GROUND_LIT - NodeCardShimmer.GROUND_REST)),
            cornerRadius = CornerRadius(cornerPx),
        )
        // EDGE RING: an inner contour on the ground's own phase. The stroke is inset by
        // `ringWidth/2` so it stays inside the card's outer silhouette.
        val ringWidth = NodeCardShimmer.edgeWidth.toPx()
        // A stroke is centred on its path, so a half-width inset and a full-width shrink put its
        // outer edge on the card edge. The radius shrinks by the same half width and is floored at
        // 0.
        drawRoundRect(
            color = label.copy(alpha = NodeCardShimmer.EDGE_REST + breath * (NodeCardShimmer.EDGE_LIT - NodeCardShimmer.EDGE_REST)),
            topLeft = Offset(ringWidth / 2f, ringWidth / 2f),
            size = Size(
                size.width - ringWidth,
                size.height - ringWidth,
            ),
            cornerRadius = CornerRadius((cornerPx - ringWidth / 2f).coerceAtLeast(0f)),
            style = Stroke(width = ringWidth),
        )
        // INSIDE BAND: phase 0→1 slides the band from fully offscreen-left to fully
        // offscreen-right; transparent at both ends of the gradient.
        val bandStart = shimmerBandStart(phase, size.width)
        // This must equal the width shimmerBandStart assumes, or the band would not be fully
        // offscreen at phase 0 and 1.
        val bandWidth = size.width * NodeCardShimmer.BAND_WIDTH
        val cardClip = Path().apply {
            addRoundRect(
                RoundRect(0f, 0f, size.width, size.height, CornerRadius(cornerPx)),
            )
        }
        // The square band rect reaches past the card near both ends of the sweep. Clipping to the
        // rounded shape keeps it inside the silhouette.
        clipPath(cardClip, ClipOp.Intersect) {
            drawRect(
                brush = Brush.horizontalGradient(
                    0f to label.copy(alpha = 0f),
                    0.5f to label.copy(alpha = peak),
                    1f to label.copy(alpha = 0f),
                    startX = bandStart,
                    endX = bandStart + bandWidth,
                ),
                topLeft = Offset(bandStart, 0f),
                size = Size(bandWidth, size.height),
            )
        }
    }
}
