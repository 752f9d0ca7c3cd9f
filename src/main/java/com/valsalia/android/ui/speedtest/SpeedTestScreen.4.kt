/*
 * Draws the speed-test dial and the tile that shows the download and upload legs. Dial paints a
 * fixed 270° track and a gradient arc whose length follows progress. It asks dialMiddle for the
 * centre content, and that result also decides whether a tap runs the test and what accessibility
 * hears. LegsTile puts a Leg cell for each direction on either side of a thin divider. It tints
 * only the icon of the leg whose stage is live.
 */
package com.valsalia.android.ui.speedtest

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.android.ui.theme.opacity
import com.valsalia.core.engines.SpeedTestStage
import com.valsalia.core.logic.SpeedTestFacts

private val DIAL_SIZE = 208.dp
private val TILE_SHAPE = RoundedCornerShape(16.dp)
/**
 * In Compose, angles run clockwise from three o'clock. Starting at 135° and sweeping 270° ends at
 * 405°, which is 45°, so the ring leaves a 90° gap at the bottom.
 */
private const val DIAL_ARC_SPAN = 270f
private const val DIAL_START_ANGLE = 135f
/**
 * Stroke width is in dp and is turned into pixels inside the Canvas with DIAL_STROKE.dp.toPx().
 */
private const val DIAL_STROKE = 12f

@Composable
private fun Dial(
    stage: SpeedTestStage?,
    facts: SpeedTestFacts,
    shape: DialShape,
    progress: Double,
    onTapToRun: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The fill drops to 0.45 alpha in three cases: idle with a headline result, idle with no
    // headline but a failure message, or running while the shape is a ValueHasText for the same
    // leg that facts reports for the current stage. Every other state draws the fill at full
    // alpha.
    val showGradientFill = !(
                (stage == null && facts.headline != null) ||
                        (stage == null && facts.headline == null && facts.failureMessage != null) ||
                        (stage != null && facts.leg(stage) != null && shape is ValueHasText &&
                                shape.leg == facts.leg(stage))
                )

    // Colours are read here in composition because TilePalette.current and MaterialTheme are
    // composition locals, and they cannot be read inside the Canvas draw lambda.
    val trackColor = TilePalette.current.glassStrokeHighlight
    val startColor = TilePalette.current.violet
    val tertiaryColor = MaterialTheme.colorScheme.tertiary
    val errorColor = MaterialTheme.colorScheme.error

    // This one value chooses the centre content and the tap state, and it decides whether a spoken
    // description is set or the children's semantics are cleared.
    val middle = dialMiddle(stage, facts, shape)

    Box(
        modifier = modifier
            .size(DIAL_SIZE)
            .clip(CircleShape)
            .clickable(
                // Tap to run when idle or finished; disabled while any run is in flight.
                enabled = middle is DialMiddle.Idle || middle is DialMiddle.Ready,
                role = Role.Button,
                onClickLabel = if (middle is DialMiddle.Ready) "Run again"
                    else if (stage != null) "Testing…"
                    else "Start test",
                onClick = onTapToRun,
            )
            .semantics { if (stage != null) disabled() }
            .then(
                if (middle is DialMiddle.Ready) {
                    // Only the Ready state is spoken, with text built from its again string.
                    Modifier.semantics {
                        contentDescription = SpeedTestWords.goSpoken(middle.again)
                    }
                } else {
                    // Clearing with an empty block keeps the inner texts and icon out of
                    // accessibility in every state except Ready.
                    Modifier.clearAndSetSemantics { }
                }
            ),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            // Insetting by half the stroke keeps the whole stroke inside the canvas. For example,
            // at density 2 the 12dp stroke is 24px, so the arc starts 12px in and spans 416 − 24 =
            // 392px.
            val strokePx = DIAL_STROKE.dp.toPx()
            val arcInset = strokePx / 2f
            val arcSize = Size(size.width - strokePx, size.height - strokePx)
            val topLeft = Offset(arcInset, arcInset)
            drawArc(
                color = trackColor,
                startAngle = DIAL_START_ANGLE,
                sweepAngle = DIAL_ARC_SPAN,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = strokePx, cap = StrokeCap.Round),
            )

            // Progress is clamped to 0–1 first, so 0.5 gives a 135° sweep, and values outside the
            // range give either no fill or the full 270°.
            val fillSweep = (DIAL_ARC_SPAN * progress.coerceIn(0.0, 1.0)).toFloat()
            if (fillSweep > 0f) {
                // Rotated so the sweep gradient's first stop sits at the arc's start angle.
                withTransform({ rotate(DIAL_START_ANGLE, center) }) {
                    // Sweep-gradient stops are fractions of a full 360° turn. After the rotation,
                    // 0.375 falls at 135°, halfway along the arc. The 0.75 stop falls at 270°, the
                    // arc's end, and the last stop only covers the bottom gap.
                    val gradient = Brush.sweepGradient(
                        0.000f to startColor,
                        0.375f to tertiaryColor,
                        0.750f to errorColor,
                        1.000f to errorColor,
                    )
                    // Start angle is 0 because the rotation above already moved 0° to the arc's
                    // start.
                    drawArc(
                        brush = gradient,
                        startAngle = 0f,
                        sweepAngle = fillSweep.toFloat(),
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        alpha = if (showGradientFill) 1f else 0.45f,
                        style = Stroke(width = strokePx, cap = StrokeCap.Round),
                    )
                }
            }
        }
        // The column sits over the Canvas, centred by the Box's contentAlignment.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            when (middle) {
                is DialMiddle.Idle -> {
                    Text(
                        "Tap to run",
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Medium,
                        color = TilePalette.current.textFaint,
                    )
                    Spacer(Modifier.height(2.dp))
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = null,
                        tint = TilePalette.current.textFaint,
                    )
                }
                is DialMiddle.Starting -> PhasedDots(color = TilePalette.current.violet)
                is DialMiddle.Value -> {
                    // With a monospace font every digit has the same width, so the number's width
                    // depends only on how many characters it has.
                    Text(
                        middle.number,
                        style = MaterialTheme.typography.headlineMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 44.sp,
                        ),
                        modifier = Modifier.semantics { testTag = "speedtest-current-value" },
                    )
                    Text(
                        middle.unit,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Medium,
                        color = TilePalette.current.textMuted,
                    )
                }
                is DialMiddle.Ready -> {
                    Text(
                        middle.go,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        middle.again,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Medium,
                        color = TilePalette.current.textMuted,
                    )
                }
            }
        }
    }
}

@Composable
private fun LegsTile(
    down: SpeedTestFacts.Leg?,
    up: SpeedTestFacts.Leg?,
    live: SpeedTestStage?,
) {
    // IntrinsicSize.Min gives the row the height of its tallest child, which lets the divider's
    // fillMaxHeight match the taller Leg.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .background(MaterialTheme.colorScheme.surface, TILE_SHAPE)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is tinted only while the live stage is Download; otherwise the tint is null.
        Leg(
            iconTint = if (live == SpeedTestStage.Download) TilePalette.current.cyan else null,
            label = "Download",
            leg = down,
            active = true,
            valueTestTag = "speedtest-down-value",
            detailTestTag = "speedtest-down-detail",
        )
        // Padding comes before background, so the coloured 1dp line stops 4dp short of the row's
        // top and bottom.
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .padding(vertical = 4.dp)
                .background(TilePalette.current.tertiary.opacity(0.6f)),
        )
        // The icon is tinted purple only while Upload is the live stage.
        Leg(
            iconTint = if (live == SpeedTestStage.Upload) TilePalette.current.purple else null,
            label = "Upload",
            leg = up,
            active = false,
            valueTestTag = "speedtest-up-value",
            detailTestTag = "speedtest-up-detail",
        )
    }
}
