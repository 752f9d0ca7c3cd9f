package com.valsalia.android.ui.speedtest

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.brand.TileChevron
import com.valsalia.android.ui.theme.TilePalette

/**
 * The details row: a "Details" label, the formatted label/value text, and a chevron
 * tinted `tertiary`. The whole row is a button that calls [onClick].
 */
@Composable
private fun DetailsRow(label: String, value: String, onClick: () -> Unit) {
    // Modifier order matters here. The clip comes before background and clickable, so the fill and
    // the ripple both follow the rounded corners. Padding comes last, so the padded area is also
    // part of the touch target. Merging descendants makes the row one button node for
    // accessibility.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { }
            .testTag("speedtest-details")
            .padding(start = 16.dp, end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This label has no weight, so it keeps its full width. The weighted value text takes the
        // remaining space and is the one that ellipsizes.
        Text(
            text = "Details",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.width(12.dp))
        // Tabular figures so changing digits keep a fixed advance.
        Text(
            text = SpeedTestWords.detailsRow(label, value),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
        Spacer(Modifier.width(8.dp))
        TileChevron(16.dp, TilePalette.current.tertiary)
    }
}

/**
 * A centered stack of small caption lines, spaced 4.dp apart.
 */
@Composable
private fun Footer(lines: List<String>) {
    // Merging makes all footer lines one accessibility node, so they are read together.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .semantics(mergeDescendants = true) { }
            .testTag("speedtest-footer"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An empty list still leaves the padded, tagged column in place, with no text.
        lines.forEach { line ->
            Text(
                text = line,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
