package com.valsalia.android.ui.speedtest

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.core.logic.SpeedTestFacts

// A weighted column that shows a coloured dot with a title, then the median and
// jitter values of a ping result.
@Composable
private fun RowScope.PingColumn(
    title: String,
    dot: Color,
    ping: SpeedTestFacts.Ping,
    tag: String,
) {
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    // Merging descendants under one description makes a screen reader speak the title, median and
    // jitter as a single phrase instead of stopping on the dot and each text.
    Column(
        Modifier
            .weight(1f)
            .semantics(mergeDescendants = true) { contentDescription = SpeedTestWords.pingSpoken(title, ping.median, ping.jitter) },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(7.dp).background(dot, CircleShape))
            Spacer(Modifier.width(5.dp))
            Text(
                text = title,
                color = dim,
                fontSize = 13.sp,
            )
        }
        // Tabular figures give every digit the same width, so the number does not shift sideways
        // as the value changes; the test tag sits on the median alone.
        Text(
            modifier = Modifier.testTag(tag),
            text = ping.median,
            // Unmeasured reads as a quiet dash.
            color = if (ping.median == "—") TilePalette.current.tertiary
                    else MaterialTheme.colorScheme.onSurface,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
        // Jitter shares the muted colour and small size of the title, keeping the median the only
        // prominent value.
        Text(
            text = ping.jitter,
            color = dim,
            fontSize = 13.sp,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
    }
}
