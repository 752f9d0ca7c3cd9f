/*
 * Renders a labelled dropdown for picking a transport from the offered choices, and reports each
 * pick through a callback while the caller keeps owning the selected value. The closed anchor
 * shows the title of the matching offering. Each menu item carries a per-choice test tag and
 * selected semantics. A caption appears under the row when any offering pins one of the
 * experimental protocols. Menu open state lives only inside the composable and is cleared both on
 * dismissal and before a pick is reported. Helpers below build the per-item tag ids and the
 * empty-state sentence used when a pinned road has no node.
 */
package com.valsalia.android.ui.servers

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.core.logic.TransportChoice
import com.valsalia.core.logic.shortTitle

/** Pinned protocols of the experimental roads; offering any of them shows the caption. */
private val EXPERIMENTAL_ROADS = setOf("vless-xhttp", "vmess-ws", "vmess-apigw")

/**
 * Shown under the picker only when showCaption holds, and tagged with TRANSPORT_CAPTION_TAG so
 * tests can find it.
 */
const val EXPERIMENTAL_ROADS_CAPTION: String =
    "XHTTP, WebSocket and API Gateway are experimental roads"

/**
 * Test tags for the whole picker column, the tappable anchor row and the caption, in that order.
 */
const val TRANSPORT_PICKER_TAG = "transport-picker"
const val TRANSPORT_MENU_TAG = "transport-menu"
const val TRANSPORT_CAPTION_TAG = "transport-caption"

/** Compact single-line picker: "Transport" label + selected transport + caret. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransportPicker(
    offerings: List<TransportChoice.Offering>,
    selected: TransportChoice,
    onChoose: (TransportChoice) -> Unit,
) {
    // Kept with remember, so the open flag survives recomposition but resets to closed once the
    // picker leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Uses the title of the first offering equal to selected; if selected is not offered, for
    // example with an empty offerings list, the choice's own shortTitle is shown instead.
    val label = offerings.firstOrNull { it.choice == selected }?.title
        ?: selected.shortTitle
    // True as soon as one offering pins "vless-xhttp", "vmess-ws" or "vmess-apigw"; an offering
    // with no pinned protocol never matches, and an empty list gives false.
    val showCaption = offerings.any { it.choice.pinnedProtocol in EXPERIMENTAL_ROADS }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 2.dp, end = 24.dp, bottom = 6.dp)
            .testTag(TRANSPORT_PICKER_TAG),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Transport",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(10.dp))
            // Takes the row width left after the fixed label and spacer; onExpandedChange flips
            // the open flag when the anchor is tapped.
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = { expanded = it },
                modifier = Modifier.weight(1f),
            ) {
                // menuAnchor with PrimaryNotEditable makes this plain row the tap target that
                // opens the menu, as there is no text field to edit.
                Row(
                    modifier = Modifier
                        .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                        .fillMaxWidth()
                        .heightIn(min = 40.dp)
                        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(20.dp))
                        .padding(start = 16.dp, end = 8.dp)
                        .testTag(TRANSPORT_MENU_TAG),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the label the free space and ellipsizes it on one line, so
                    // a long title cannot push the caret out of view.
                    Text(
                        label,
                        modifier = Modifier.weight(1f),
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                }
                // The menu is drawn in its own popup, so the resource-id flag is set here for the
                // item tags inside it to reach UI automation.
                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier.semantics { testTagsAsResourceId = true },
                ) {
                    // Items follow offerings order; equality with selected drives both the check
                    // icon and the selected semantics, so two equal offerings would both show as
                    // checked.
                    offerings.forEach { offering ->
                        val isSelected = offering.choice == selected
                        // onClick closes the menu before reporting the pick, and the checkmark
                        // moves only once the caller passes a new selected value. Tags come from
                        // transportTag, e.g. pinnedProtocol "vmess-ws" gives "transport-vmess-ws".
                        DropdownMenuItem(
                            text = { Text(offering.title, maxLines = 1) },
                            onClick = {
                                expanded = false
                                onChoose(offering.choice)
                            },
                            modifier = Modifier
                                .testTag(transportTag(offering.choice))
                                .semantics { this.selected = isSelected },
                            trailingIcon = if (isSelected) {
                                { Icon(Icons.Filled.Check, contentDescription = null) }
                            } else {
                                null
                            },
                            contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                        )
                    }
                }
            }
        }
        // The caption sits below the row, outside the dropdown, so it stays visible whether the
        // menu is open or closed.
        if (showCaption) {
            Text(
                EXPERIMENTAL_ROADS_CAPTION,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .testTag(TRANSPORT_CAPTION_TAG),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Stable per-option tag id, e.g. "transport-all" when no protocol is pinned. */
fun transportTag(choice: TransportChoice): String =
    "transport-${choice.pinnedProtocol ?: "all"}"

/** Empty-state line when an exact road has no matching node. */
fun pinnedEmptyText(choice: TransportChoice.Pinned): String =
    "No node offers ${choice.shortTitle}. Set Transport to All to see the rest."
