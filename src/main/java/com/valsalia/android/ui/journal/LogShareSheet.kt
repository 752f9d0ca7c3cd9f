/*
 * Renders the share-log bottom sheet and the window picker inside it, both reading their state
 * from a JournalModel. LogShareSheet lays out a header, then hands model.shareWindows and
 * model::pickShare to LogWindowSection, which lists the offered windows as radio rows and reports
 * a tap back through the model. The share and copy actions arrive as callbacks, and both stay
 * disabled until the window choice has its entries loaded. Closing goes through model.closeShare,
 * and the copy label and refusal message follow model.copied and model.copyRefused.
 */
package com.valsalia.android.ui.journal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.theme.ZrBottomSheet
import com.valsalia.core.logic.ActivityLog

/**
 * Share the log. One decision — which window to send — then an explicit action: share as a
 * file or copy.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LogShareSheet(
    model: JournalModel,
    onShare: () -> Unit,
    onCopy: () -> Unit,
) {
    // The sheet opens fully expanded, without a half-open state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Dismiss requests from the sheet and the Done button both call model.closeShare, so closing
    // has a single path.
    ZrBottomSheet(
        onDismissRequest = model::closeShare,
        sheetState = sheetState,
    ) {
        // Setting testTagsAsResourceId on this node lets tests that run outside Compose see the
        // testTag strings on it and its descendants as resource ids.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .semantics { testTagsAsResourceId = true }
                    .testTag("log-share-sheet"),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.widthIn(min = 88.dp), contentAlignment = Alignment.CenterStart) {
                    TextButton(
                        onClick = model::closeShare,
                        modifier = Modifier.testTag("log-share-done"),
                        content = { Text("Done") },
                    )
                }
                Text(
                    text = "Share log",
                    modifier = Modifier.weight(1f).testTag("log-share-title"),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
                // This empty box has the same minimum width as the Done slot and balances the row.
                // The weighted title is therefore centred across the sheet rather than pushed
                // right by the button.
                Box(Modifier.widthIn(min = 88.dp))
            }

            // Only this inner column scrolls, so the header row stays fixed above the window list
            // and actions.
            Column(
                modifier =
                    Modifier.fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp)
                        .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val choice = model.shareWindows
                LogWindowSection(choice = choice, onPick = model::pickShare)

                // Both actions use the same null check that makes LogWindowSection show its
                // spinner. While entries is null, neither button can be tapped.
                val shareable = model.shareWindows.entries != null
                TextButton(
                    onClick = onShare,
                    modifier = Modifier.padding(top = 8.dp).testTag("log-share-file"),
                    enabled = shareable,
                    content = { Text("Share as file") },
                )
                TextButton(
                    onClick = onCopy,
                    modifier = Modifier.testTag("log-copy"),
                    enabled = shareable,
                ) {
                    Glyph(R.drawable.ic_ms_content_copy, null, modifier = Modifier.size(18.dp))
                    // The label reads Copied once the model has set copied, and Copy otherwise.
                    Text(if (model.copied) "Copied" else "Copy", modifier = Modifier.padding(start = 8.dp))
                }
                model.copyRefused?.let {
                    // Shown under the buttons when copying was refused, with the reason.
                    Text(
                        it,
                        modifier = Modifier.testTag("log-copy-refused"),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

/**
 * Lists the share windows as a single-choice group: a spinner while entries is null, otherwise one
 * row per offered window with its size and a check on choice.chosen. Tapping a row only calls
 * onPick. The shown selection comes from choice, so it changes only when the caller passes a new
 * WindowChoice.
 */
@Composable
internal fun LogWindowSection(
    choice: WindowChoice,
    onPick: (ActivityLog.Window) -> Unit,
) {
    // The whole block is one group of radio buttons and it is marked that way, so a screen
    // reader reports which window is selected.
    Column(Modifier.fillMaxWidth().selectableGroup().testTag("log-windows")) {
        Text(
            "Send the last",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        // Copying entries into a local lets the null check smart-cast it, so the size and holds
        // calls below get a non-null value.
        val entries = choice.entries
        if (entries == null) {
            // Entries are not loaded yet.
            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        } else {
            val selected = choice.chosen
            // Only the offered windows are listed.
            for (window in choice.offered) {
                // Selection is plain equality with choice.chosen. If chosen is not among the
                // offered windows, no row is selected.
                val isSelected = window == selected
                // With selectable and Role.RadioButton, the whole row is the tap target and is
                // announced as a radio button inside the selectableGroup above.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = isSelected,
                                onClick = { onPick(window) },
                                role = Role.RadioButton,
                            )
                            .padding(vertical = 12.dp)
                            .testTag(JournalTags.window(window)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The check mark is shown only on the chosen window.
                    Text(window.label, modifier = Modifier.weight(1f))
                    // Every row measures its window against the same loaded entries and the same
                    // reference point choice.at.
                    Text(
                        text = LogWindows.size(window, entries, choice.at),
                        modifier = Modifier.testTag(JournalTags.windowSize(window)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The check is always laid out and hidden with alpha 0 rather than removed.
                    // Each row therefore keeps 8 dp of padding plus 18 dp of icon, 26 dp in all,
                    // and the size texts line up across rows.
                    Glyph(
                        id = R.drawable.ic_ms_check,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(start = 8.dp).size(18.dp)
                            .alpha(if (window == selected) 1f else 0f),
                    )
                }
            }
            // Describes what the loaded entries hold.
            Text(
                JournalWords.holds(entries),
                modifier = Modifier.padding(top = 4.dp).testTag("log-windows-holds"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
    }
}
