package com.valsalia.android.ui.speedtest

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.theme.opacity
import com.valsalia.android.ui.theme.systemTextButtonColors
import com.valsalia.android.ui.theme.TilePalette

private val TILE_SHAPE = RoundedCornerShape(16.dp)

/** The details sheet: a "Details" heading with a Done button, a result facts card, and a
 * per-phase ping table. */
@Composable
private fun ColumnScope.DetailsSheetContent(model: SpeedTestModel) {
    // Semantics and the test tag sit before verticalScroll, so they describe the whole sheet
    // viewport; the padding comes after it, so the 24.dp bottom inset scrolls with the content and
    // the last card can be scrolled clear of the edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { detailsSheetSemantics() }
            .testTag("speedtest-details-sheet")
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight pushes the Done button to the end of the row.
            Text(
                "Details",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            TextButton(
                onClick = { model.detailsDone() },
                modifier = Modifier.testTag("speedtest-details-done"),
                colors = systemTextButtonColors(),
            ) {
                Text(SpeedTestWords.DONE_COMPLETED)
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, TILE_SHAPE)
                .padding(horizontal = 16.dp, vertical = 4.dp),
        ) {
            // With no facts the card still draws, as an empty 8.dp strip of padding.
            for (fact in model.facts) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .semantics(mergeDescendants = true) { factSemantics() }
                        .testTag(SpeedTestTags.fact(fact.label)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(fact.label, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp)
                    Spacer(Modifier.width(8.dp))
                    // Only the value takes weight, so the label keeps its full width and a long
                    // value is cut with an ellipsis on one line instead of pushing the label or
                    // wrapping.
                    Text(
                        fact.value,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        // Tabular figures so values line up digit-for-digit across rows.
                        style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
                    )
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, TILE_SHAPE)
                .padding(horizontal = 16.dp, vertical = 6.dp),
        ) {
            val p = TilePalette.current
            // The header goes through the same TableRow as the phases, with no colour and
            // highlighted, so its column titles follow the data rows' layout.
            TableRow(label = "Ping, ms", color = null, rows = SpeedTestWords.PING_TABLE_COLUMNS, highlighted = true)
            TableRow(label = "Idle", color = p.yellow, rows = model.idlePing.table)
            // Dividers go only between phases, not under the header.
            HorizontalDivider(color = p.tertiary.opacity(0.4f))
            TableRow(label = "Download", color = p.cyan, rows = model.downPing.table)
            HorizontalDivider(color = p.tertiary.opacity(0.4f))
            TableRow(label = "Upload", color = p.purple, rows = model.upPing.table)
        }
        // Ping assessment caption.
        Text(
            model.pingNote,
            modifier = Modifier.padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}
