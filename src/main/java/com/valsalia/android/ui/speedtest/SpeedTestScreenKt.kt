/*
 * Shows the speed test's cellular confirmation dialog and its latency details sheet, and lays out
 * one labelled value per row. CellularQuestion only reports the choice through its two callbacks
 * and leaves running or cancelling to the caller. DetailsSheet reads the model's state itself and
 * shows figures only from a Done state. Metric renders each figure as a label beside a value.
 */
package com.valsalia.android.ui.speedtest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valsalia.android.ui.theme.TilePalette
import com.valsalia.android.ui.theme.systemTextButtonColors

/**
 * Asks before running a test on cellular. The title names [ceilingMB].
 */
@Composable
private fun CellularQuestion(
    ceilingMB: Long,
    onRun: () -> Unit,
    onCancel: () -> Unit,
) {
    // Tapping outside the dialog or pressing back calls onCancel, the same as "Not now".
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(
                onClick = onRun,
                colors = systemTextButtonColors(),
                modifier = Modifier.testTag("speedtest-cellular-run"),
            ) {
                Text("Run it")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onCancel,
                colors = systemTextButtonColors(),
                modifier = Modifier.testTag("speedtest-cellular-cancel"),
            ) {
                Text("Not now")
            }
        },
        title = { Text(SpeedTestWords.cellularTitle(ceilingMB)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The dialog sets testTagsAsResourceId, so its tags and the two button tags
                // beneath it are exposed as resource ids.
                Text(SpeedTestWords.CELLULAR_BODY)
            }
        },
        modifier =
            Modifier
                .semantics { testTagsAsResourceId = true }
                .testTag("speedtest-cellular"),
    )
}

/** Bottom sheet with the latency details; dismissing it closes the details. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DetailsSheet(model: SpeedTestModel) {
    // Dismissing the sheet calls closeDetails on the model.
    ModalBottomSheet(
        onDismissRequest = model::closeDetails,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = TilePalette.current.ground,
    ) {
        val palette = TilePalette.current
        // The sheet collects state itself, so its figures change if the state changes while it is
        // open. Collection pauses while the lifecycle is below STARTED.
        val state by model.state.collectAsStateWithLifecycle()
        // Any state other than Done gives a null result, so every metric below shows "—".
        val result = (state as? SpeedTestState.Done)?.result

        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 8.dp)
                    .testTag("speedtest-details"),
        ) {
            Text(
                text = "What the trip was made of",
                style = MaterialTheme.typography.titleMedium,
                color = palette.linkTitle,
            )
            // Whole values are printed as they are, so an idle latency of 12 shows as "12 ms".
            Metric("Idle latency", result?.latencyIdleMs?.let { "${it} ms" } ?: "—")
            Metric("Loaded latency", result?.latencyLoadedMs?.let { "${it} ms" } ?: "—")
            // Jitter and loss are rounded to one decimal place in the default locale, so a jitter
            // of 3.456 shows as "3.5 ms".
            Metric("Jitter", result?.jitterMs?.let { "${"%.1f".format(it)} ms" } ?: "—")
            Metric(
                "Packet loss",
                result?.packetLossPercent?.let { "${"%.1f".format(it)} %" } ?: "—",
            )
            Text(
                text =
                    "Loaded latency is measured while the line is full. " +
                        "The gap between the two numbers is the latency that " +
                        "downloading adds on top of idle, the reason a " +
                        "connection can be fast and feel slow at the same time. " +
                        "Jitter is how much the round trip varies. Loss is probed " +
                        "at each quality's own packet size, so a result taken " +
                        "over one quality is not claimed for others.",
                style = MaterialTheme.typography.bodyMedium,
                color = palette.linkSubtitle,
            )
            // This leaves blank room below the explanation, at the bottom edge of the sheet.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Shows one row, with the label on the left and its value at the right edge.
 */
@Composable
private fun Metric(
    label: String,
    value: String,
) {
    val palette = TilePalette.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            color = palette.linkTitle,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = value,
            style = MaterialTheme.typography.titleMedium,
            color = palette.linkTitle,
        )
    }
}
