package com.valsalia.android.ui.brand

import android.graphics.Paint
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.valsalia.android.ui.theme.ZrPalette

/**
 * The brand mark as one animated orb: halo, disc with its shadow, inner ring, an optional ring arc,
 * and the slash. Colours fade between marks, the slash draws toward the mark's tip, and the slash
 * breathes while a connection attempt is in flight.
 *
 * - [mark] — the state to show, mapped to colours via [orbColours] and to slash motion via [slashMotion].
 * - [ringFill] — passed to [OrbGeometry.ringArc]; when that yields an arc, it is drawn beneath the slash.
 */
@Composable
fun BrandMarkOrb(
    mark: OrbMark,
    modifier: Modifier = Modifier,
    ringFill: Double? = null,
) {
    val colours = orbColours(mark, ZrPalette.current.dark)
    val discColour by animateColorAsState(colours.disc, COLOUR_FADE, label = "orb disc")
    val haloColour by animateColorAsState(colours.halo, COLOUR_FADE, label = "orb halo")
    val shadowColour by animateColorAsState(colours.shadow, COLOUR_FADE, label = "orb shadow")
    val ringColour by animateColorAsState(colours.ring, COLOUR_FADE, label = "orb ring")
    val slashColour by animateColorAsState(colours.slash, COLOUR_FADE, label = "orb slash")
    val ghostAlpha by animateFloatAsState(colours.ghostAlpha, GHOST_FADE, label = "orb ghost")

    // Slash draw progress, animated in place toward the mark's tip, so a new mark can
    // re-target mid-flight without a jump.
    val slashProgress = remember { Animatable(OrbGeometry.slashTip(mark)) }
    LaunchedEffect(mark) {
        val target = OrbGeometry.slashTip(mark)
        // The Animatable starts at the first mark's tip, so the first composition draws the slash
        // in place without animating. A later mark cancels the running animation, and animateTo
        // continues from the current value and velocity.
        if (slashProgress.value != target) slashProgress.animateTo(target, slashMotion(mark))
    }

    // Breathing pulse on the slash alpha while Connecting (with a start offset) or
    // Disconnecting; eases back to full alpha otherwise.
    val connecting = mark == OrbMark.Connecting
    val waiting = connecting || mark == OrbMark.Disconnecting
    val breath = remember { Animatable(1f) }
    // Keyed on waiting rather than mark, so moving between Connecting and Disconnecting keeps the
    // current pulse running. The start offset is read only when the pulse starts.
    LaunchedEffect(waiting) {
        if (waiting) {
            breath.animateTo(
                BREATH_LOW,
                infiniteRepeatable(tween(BREATH_MS, easing = EaseInOut), RepeatMode.Reverse, StartOffset(if (connecting) BREATH_MS * 3 / 4 else 0)),
            )
        } else if (breath.value != 1f) {
            // Restarting this effect cancels the infinite pulse, and this tween picks up from
            // whatever alpha it was cancelled at. Skipped at full alpha, so a first composition
            // outside waiting launches nothing.
            breath.animateTo(1f, tween(BREATH_OUT_MS, easing = EaseOut))
        }
    }
    // Ring arc for the current fill, if any, with its sweep eased toward each new target.
    val ring = OrbGeometry.ringArc(ringFill)
    val ringSweep = rememberRingSweep(ring)

    // Reused per frame so the draw path allocates nothing. The disc and its shadow are drawn
    // through this paint's shadow layer.
    val shadow = remember { Paint(Paint.ANTI_ALIAS_FLAG) }

    // Exposes the current mark in semantics under OrbMarkKey.
    Canvas(modifier.size(OrbGeometry.FRAME).semantics { this[OrbMarkKey] = mark }) {
        drawCircle(color = haloColour, radius = OrbGeometry.HALO.toPx() / 2f)
        val discRadius = OrbGeometry.BUTTON.toPx() / 2f
        drawIntoCanvas {
            // Set every frame because both the disc and shadow colours animate. The paint is
            // shared with no other draw.
            shadow.color = discColour.toArgb()
            shadow.setShadowLayer(
                OrbGeometry.SHADOW_RADIUS.toPx(),
                0f,
                OrbGeometry.SHADOW_Y.toPx(),
                shadowColour.toArgb(),
            )
            // The shadow layer draws a blurred copy under the disc, offset down by SHADOW_Y.
            it.nativeCanvas.drawCircle(center.x, center.y, discRadius, shadow)
        }
        // Ring stroke drawn inside the button edge: centred on the inset radius so the whole
        // stroke sits within the button, not half-outside it.
        val strokePx = OrbGeometry.STROKE.toPx()
        // An inset of half the stroke keeps the outer edge of the stroke exactly on discRadius.
        drawCircle(color = ringColour, radius = discRadius - strokePx / 2f, style = Stroke(width = strokePx))
        ringSweep?.let { (start, sweep) -> drawRingArc(colours.arc, start, sweep.value) }
        // Full-length ghost slash beneath the live slash, faded by its own alpha.
        if (ghostAlpha > 0f) drawSlash(colours.ghost, progress = 1f, alpha = ghostAlpha)
        drawSlash(slashColour, slashProgress.value, breath.value)
    }
}

/** Start angle and animated sweep (degrees) of [arc], the sweep eased toward each new target,
 * or null when there is no arc. */
@Composable
private fun rememberRingSweep(arc: RingArc?): Pair<Float, Animatable<Float, AnimationVector1D>>? {
    if (arc == null) return null
    // Not keyed: this remembered sweep is dropped whenever the arc is null. When the arc comes
    // back, the sweep starts at its new target rather than animating up to it.
    val sweep = remember { Animatable(arc.sweepDegrees) }
    LaunchedEffect(arc.sweepDegrees) {
        // Skips a no-op animation when the first composition already sits at the target.
        if (sweep.value != arc.sweepDegrees) sweep.animateTo(arc.sweepDegrees, tween(RING_FILL_MS, easing = EaseOut))
    }
    return arc.startDegrees to sweep
}

/** Draws the ring arc (butt caps) on the ring diameter, from [startDegrees], spanning [sweepDegrees]. */
private fun DrawScope.drawRingArc(colour: Color, startDegrees: Float, sweepDegrees: Float) {
    val strokePx = OrbGeometry.STROKE.toPx()
    val diameterPx = OrbGeometry.RING_DIAMETER.toPx()
    val cx = center.x
    val r = diameterPx / 2f
    // drawArc centres its stroke on the edge of this square, which is RING_DIAMETER wide and
    // centred on the canvas.
    val top = center.y - r
    drawArc(
        colour, startDegrees, sweepDegrees, useCenter = false,
        topLeft = Offset(cx - r, top),
        size = Size(diameterPx, diameterPx),
        style = Stroke(width = strokePx, cap = StrokeCap.Butt),
    )
}

/**
 * Draws the diagonal slash through the centre, its half-length given by [OrbGeometry.slashReach]
 * for [progress], at [alpha]. Nothing is drawn when [progress] is not positive.
 */
private fun DrawScope.drawSlash(colour: Color, progress: Float, alpha: Float) {
    if (progress <= 0f) return
    // slashReach is read as dp and converted, so the slash scales with density like the other
    // sizes.
    val reach = OrbGeometry.slashReach(progress).dp.toPx()
    val cx = center.x
    val cy = center.y
    drawLine(
        colour,
        start = Offset(cx - reach, cy + reach),
        end = Offset(cx + reach, cy - reach),
        strokeWidth = OrbGeometry.STROKE.toPx(),
        cap = StrokeCap.Round,
        alpha = alpha,
    )
}

/**
 * The slash's animation into [mark]: an ease-out tween for Idle, Disconnecting and Connecting,
 * a spring for Connected, and a shorter ease-out tween for Error.
 */
private fun slashMotion(mark: OrbMark): AnimationSpec<Float> = when (mark) {
    is OrbMark.Idle, OrbMark.Disconnecting, OrbMark.Connecting -> tween(SLASH_DRAW_MS, easing = EaseOut)
    OrbMark.Connected -> spring(0.7f, CONNECTED_STIFFNESS)
    OrbMark.Error -> tween(300, easing = EaseOut)
}

private const val SLASH_DRAW_MS = 450
private const val RING_FILL_MS = 250
private val CONNECTED_STIFFNESS = 246.74011f
private const val BREATH_MS = 600      // half period of the breathing pulse
private const val BREATH_LOW = 0.7f    // lowest slash alpha while breathing
private const val BREATH_OUT_MS = 200  // ease back to full opacity when the attempt settles
private val COLOUR_FADE: TweenSpec<Color> = tween(300, easing = EaseOut)
private val GHOST_FADE: TweenSpec<Float> = tween(300, easing = EaseOut)
