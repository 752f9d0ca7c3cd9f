package com.valsalia.android.ui.carry

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.theme.opacity
import com.valsalia.core.logic.OperatorPictureRows

private val BAR_HEIGHT = 6.dp
/**
 * 50 percent corners give the bar and its fill pill-shaped ends.
 */
private val CAPSULE = RoundedCornerShape(50)

@Composable
private fun ServerCell(cell: OperatorPictureRows.Cell, modifier: Modifier) {
    val frac = cell.share
    // Tone bands: a share of 0.8 or more is green, 0.2 or less is red, anything between is orange
    // (0.5 gives orange). A null share means nobody measured, so the cell uses the neutral variant
    // color.
    val tone = when {
        frac == null -> MaterialTheme.colorScheme.onSurfaceVariant
        frac >= 0.8 -> GREEN
        frac <= 0.2 -> RED
        else -> ORANGE
    }
    val differs = when (cell.differs) {
        OperatorPictureRows.Differs.CutForMe -> "you: cut" to RED
        OperatorPictureRows.Differs.CarriedForMe -> "you: ok" to GREEN
        OperatorPictureRows.Differs.No -> null
    }
    Column(
        modifier
            .background(
                differs?.second?.copy(alpha = 0.14f) ?: Color.Transparent,
                RoundedCornerShape(6.dp),
            )
            .padding(if (differs == null) 0.dp else 3.dp)
            .semantics(mergeDescendants = true) {
                // Descendants are merged, so a screen reader announces one phrase: group, then
                // percent or "nobody measured", then the note on the operator's own record.
                contentDescription =
                    cell.way.group + ": " +
                        (frac?.let { CarryWords.percent(it) } ?: "nobody measured") +
                        (differs?.let { ", " + it.first } ?: "")
            },
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Share bar: the filled part is the cell's share, drawn in its tone.
        Box(
            Modifier
                .fillMaxWidth()
                .height(BAR_HEIGHT)
                .background(
                    MaterialTheme.colorScheme.onSurfaceVariant.opacity(0.15f),
                    CAPSULE,
                ),
        ) {
            // The filled width is the share as a fraction of the track, so 0.35 fills 35%. A null
            // share gives zero width, which leaves only the empty track.
            Box(
                Modifier
                    .fillMaxWidth(frac?.toFloat() ?: 0f)
                    .fillMaxHeight()
                    .background(tone, CAPSULE),
            )
        }
        // "tnum" gives tabular digits, so percentages keep the same width from cell to cell.
        Text(
            frac?.let { CarryWords.percent(it) } ?: "—",
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            color = tone,
            maxLines = 1,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
        // How the operator's own record differs from the others, if it does.
        differs?.let { (words, color) ->
            Text(words, fontSize = 10.sp, color = color, maxLines = 2)
        }
    }
}
