package com.valsalia.android.ui.carry

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.theme.opacity
import com.valsalia.core.logic.NodeCarryBar

private val BAR_HEIGHT = 6.dp

/**
 * Fifty percent corners round the bar's ends fully: at 6 dp height that is a 3 dp radius.
 */
private val CAPSULE = RoundedCornerShape(50)

@Suppress("LongMethod")
@Composable
private fun BarCell(cell: NodeCarryBar.Cell, onTop: NodeCarryBar.Cell?, modifier: Modifier) {
    // The caption and its colour follow the cell drawn on top, if any.
    val shown = onTop ?: cell
    Column(
        modifier =
        modifier.semantics(mergeDescendants = true) {
            // The name always comes from the underlying cell, while the caption comes from the
            // cell on top when there is one. Merging descendants makes the caption Text be read
            // once, as part of this description.
            contentDescription = "${cell.way.reportName}: ${shown.caption}"
        },
    ) {
        // The faint track is the unfilled remainder. Each fill is a fraction of its width, so 0.4
        // on a 200 dp track draws 80 dp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(BAR_HEIGHT)
                .background(MaterialTheme.colorScheme.onSurfaceVariant.opacity(0.15f), CAPSULE),
        ) {
            // With a cell on top, the underlying one is drawn faded beneath it.
            Box(
                modifier = Modifier
                    .fillMaxWidth(cell.fill.toFloat())
                    .fillMaxHeight()
                    .background(
                        barColour(cell.tone).copy(alpha = if (onTop == null) 1f else 0.35f),
                        CAPSULE,
                    ),
            )
            // The top bar is drawn after the faded one so it paints over it.
            if (onTop != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(onTop.fill.toFloat())
                        .fillMaxHeight()
                        .background(barColour(onTop.tone), CAPSULE),
                )
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        // tnum keeps drifting digits from jostling.
        Text(
            text = shown.caption,
            color = captionColour(shown.tone),
            fontSize = 10.sp,
            maxLines = 2,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
    }
}

@Composable
private fun barColour(tone: NodeCarryBar.Tone): Color = when (tone) {
    NodeCarryBar.Tone.None -> Color.Transparent
    NodeCarryBar.Tone.Measuring -> MaterialTheme.colorScheme.primary
    NodeCarryBar.Tone.Passed -> GREEN
    NodeCarryBar.Tone.Failed -> RED
    NodeCarryBar.Tone.Ours -> YELLOW
}

@Composable
private fun captionColour(tone: NodeCarryBar.Tone): Color = when (tone) {
    // None bars are transparent, so their caption needs a visible colour of its own.
    NodeCarryBar.Tone.None -> MaterialTheme.colorScheme.onSurfaceVariant
    else -> barColour(tone)
}

/** Foreground tint for a carry tone. */
@Composable
private fun toneColour(tone: CarryTone): Color = when (tone) {
    CarryTone.Passed -> GREEN
    CarryTone.Failed -> RED
    CarryTone.Ours -> YELLOW
    CarryTone.Partial -> ORANGE
    CarryTone.Quiet -> MaterialTheme.colorScheme.onSurfaceVariant
    CarryTone.Active -> MaterialTheme.colorScheme.primary
}
