/*
 * Lays out a network's carry status: a row of small captions, a segmented width picker and a
 * scrolling list of rows. ThisNetwork holds no state of its own. It receives the sweep, the chosen
 * width, the rows and their load and note maps as parameters, and passes width choices and row
 * taps back through callbacks. Caption, Ticking and Segments are private helpers. Ticking supplies
 * the current time so that progress and age captions keep updating while they are shown.
 */
package com.valsalia.android.ui.carry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.settings.RelativeAge
import com.valsalia.android.ui.tickingNow
import com.valsalia.core.logic.NodeCarrySummary
import com.valsalia.core.models.NodeCarryRow
import com.valsalia.core.models.NodeCarrySweep
import java.time.Instant

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ThisNetwork(
    measuring: Boolean,
    sweep: NodeCarrySweep?,
    note: String?,
    shared: Boolean,
    widths: List<Int>,
    width: Int,
    onWidth: (Int) -> Unit,
    rows: List<NodeCarryRow>,
    loads: Map<String, Long>,
    notes: Map<String, String>,
    onRow: (NodeCarryRow) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While measuring, a spinner is followed by live progress text if a sweep exists, or
            // by the plain word "measuring" if not; when not measuring and there is no sweep, no
            // status captions appear.
            if (measuring) {
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    strokeWidth = 1.5.dp,
                )
                if (sweep != null) {
                    Ticking { now -> Caption(CarryPanelFacts.measuringText(sweep, now), tabular = true) }
                } else {
                    Caption("measuring")
                }
            } else if (sweep != null) {
                // The age and the received byte count describe the last finished sweep, so they
                // are shown only when not measuring.
                Ticking { now -> Caption(RelativeAge.text(sweep.startedAt, now)) }
                Caption(CarryWords.dot(NodeCarrySummary.bytesText(sweep.bytesReceived)))
            }
            if (note != null) {
                Caption(CarryWords.dot(note))
            }
            // The width caption appears only when there is a sweep and widthText returns a
            // non-null value for it.
            sweep?.let { NodeCarrySummary.widthText(it) }?.let { Caption(CarryWords.dot(it)) }
            // The sharing caption is always shown and carries a fixed test tag.
            Caption(if (shared) "· shared" else "· stays here", tag = "carry-sharing")
        }
        Segments(
            options = widths,
            selected = width,
            label = { it.toString() },
            tag = { CarryTags.width(it) },
            onChoose = onWidth,
        )
        LazyColumn {
            // Each row is keyed by serverID, so every serverID in the list must be unique, because
            // LazyColumn rejects duplicate keys.
            items(rows, key = { it.serverID }) { row ->
                CarryRowLine(row, loads, notes, onRow)
            }
        }
    }
}

@Composable
private fun Caption(text: String, tabular: Boolean = false, tag: String? = null) {
    // Tabular figures keep ticking numbers from shifting width.
    val style =
        if (tabular) {
            LocalTextStyle.current.copy(fontFeatureSettings = "tnum")
        } else {
            LocalTextStyle.current
        }
    Text(
        text = text,
        modifier = if (tag != null) Modifier.testTag(tag) else Modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        maxLines = 1,
        style = style,
    )
}

// Recomposes the content with the current time on every tick.
@Composable
private fun Ticking(content: @Composable (Instant) -> Unit) {
    // tickingNow's result is read as epoch milliseconds and turned into an Instant for the content
    // lambda.
    val now = Instant.ofEpochMilli(tickingNow(active = true, nowMillis = System::currentTimeMillis))
    content(now)
}

@Composable
private fun <T> Segments(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    tag: (T) -> String,
    onChoose: (T) -> Unit,
) {
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // Passing index and count to itemShape gives the first and last buttons the row's outer
        // corners. A button counts as selected by equality, so if selected is not in options, no
        // button is highlighted.
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = option == selected,
                onClick = { onChoose(option) },
                shape = SegmentedButtonDefaults.itemShape(index = index, count = options.size),
                modifier = Modifier.testTag(tag(option)),
                icon = {},
                label = { Text(label(option), fontSize = 13.sp, maxLines = 1) },
            )
        }
    }
}
