package com.valsalia.android.ui.speedtest

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.core.logic.SpeedTestFacts

/**
 * One measurement leg (download or upload): an arrow and title, the big value (prefixed by "≥"
 * when the leg is a lower bound, dimmed when there is no value yet) and a detail line below.
 */
@Composable
private fun RowScope.Leg(
    title: String,
    leg: SpeedTestFacts.Leg,
    tint: Color?,
    down: Boolean,
    valueTag: String,
    detailTag: String,
) {
    // Read once so every untinted element shares the same fallback colour.
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // Merging descendants makes the column a single accessibility node that reads title, value and
    // detail together.
    Column(
        modifier = Modifier
            .weight(1f)
            .padding(horizontal = 16.dp)
            .semantics(mergeDescendants = true) { contentDescription = "$title ${leg.value} ${leg.detail}" },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrow has no description of its own because the merged column text already names
            // the leg.
            Glyph(
                id = if (down) R.drawable.ic_ms_arrow_downward else R.drawable.ic_ms_arrow_upward,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = tint ?: onSurfaceVariant,
            )
            Spacer(Modifier.width(4.dp))
            Text(title, color = tint ?: onSurfaceVariant, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        // Bottom alignment plus the 4dp bottom padding lines the smaller "≥" up with the foot of
        // the large value.
        Row(verticalAlignment = Alignment.Bottom) {
            if (leg.atLeast) {
                Text(
                    "≥",
                    fontSize = 22.sp,
                    color = onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
                Spacer(Modifier.width(4.dp))
            }
            // The dash placeholder is matched by exact string, so any other "no value" text
            // renders at full onSurface colour. Tabular figures keep every digit the same width,
            // so the number does not shift sideways as it updates.
            Text(
                leg.value,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                color = if (leg.value == "—") TilePalette.current.tertiary else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                modifier = Modifier.testTag(valueTag),
            )
        }
        Text(
            leg.detail,
            fontSize = 13.sp,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
            color = onSurfaceVariant,
            maxLines = 1,
            modifier = Modifier.testTag(detailTag),
        )
    }
}
