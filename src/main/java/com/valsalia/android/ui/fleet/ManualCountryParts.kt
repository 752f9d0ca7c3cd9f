/*
 * Compose pieces for picking a connection target by hand: a two-way toggle between choosing by
 * country and by server, a card of country flags with a caption and an Edit link, and a bottom
 * sheet of tick-rows that sets which countries that card draws. None of these composables keeps
 * its own state; flags, captions and ticks come from the caller, and taps go back out through the
 * callbacks or through ManualCountryModel. The sheet recomputes its ticked set from the countries
 * it is given on every composition, sends each row tap to toggle, and sends both Done and
 * dismissal to closeEdit.
 */
package com.valsalia.android.ui.fleet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.components.RoundFlag
import com.valsalia.android.ui.settings.SettingsCard
import com.valsalia.android.ui.settings.SheetBar
import com.valsalia.android.ui.theme.ZrBottomSheet
import com.valsalia.android.ui.theme.systemTextButtonColors
import com.valsalia.core.logic.ManualCountries

/** Rounded-rect shape of the country choice card. */
private val CHOICE_SHAPE = RoundedCornerShape(16.dp)

/**
 * "Connect by Country / Server" segmented toggle.
 */
@Composable
internal fun ConnectByPicker(
    byCountry: Boolean,
    enabled: Boolean,
    onChoose: (Boolean) -> Unit,
) {
    // The row has a content description and a test tag, so accessibility services and tests treat
    // the two segments as one labelled control.
    SingleChoiceSegmentedButtonRow(
        Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "Connect by" }
            .testTag("manual-connect-by"),
    ) {
        // Each pair is (value passed to onChoose, label). The list index picks the segment shape,
        // so Country (index 0) gets the leading rounded end and Server (index 1) the trailing one;
        // a segment is shown as selected only when byCountry equals its value.
        listOf(true to "Country", false to "Server").forEachIndexed { index, (country, text) ->
            SegmentedButton(
                selected = byCountry == country,
                onClick = { onChoose(country) },
                shape = SegmentedButtonDefaults.itemShape(index, 2),
                modifier = Modifier.testTag(if (country) "manual-by-country" else "manual-by-server"),
                enabled = enabled,
                icon = {},
                label = { Text(text, fontSize = 14.sp, maxLines = 1) },
            )
        }
    }
}

/**
 * The "anywhere in this country" path of the connect card — picking an open flag here
 * picks the country. A closed flag is drawn faded and cannot be tapped.
 *
 * Below the flags, one caption line with an "Edit" link pinned to its end, which opens
 * [CountriesEditSheet].
 */
@Composable
internal fun CountryChoice(
    flags: List<ManualCountryModel.Flag>,
    caption: String,
    enabled: Boolean,
    onPick: (String) -> Unit,
    onEdit: () -> Unit,
) {
    // Clipping comes before the background, so the surface colour fills only the 16dp rounded
    // card, and the padding sits inside that fill.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(CHOICE_SHAPE)
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("ai-row"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Flags wrap onto new lines when the row is full, with a 6dp gap both across and down.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // enabled is passed to every cell, and a cell can be tapped only when the whole card
            // is enabled and that flag is open.
            for (flag in flags) FlagCell(flag, enabled, onPick)
        }
        // The caption and the Edit link share one line, 10dp apart.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // weight(1f) gives the caption all the width the link does not use, so a long caption
            // wraps while the link stays at the end.
            Text(
                caption,
                Modifier.weight(1f).testTag("manual-caption"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            // The 36dp minimum height enlarges the tap target. Clipping before clickable keeps the
            // ripple inside the 8dp rounded shape, and padding after clickable keeps the 4dp
            // margin inside the tappable area. mergeDescendants makes the icon and the text read
            // as one button.
            Row(
                Modifier
                    .heightIn(min = 36.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(
                        enabled = enabled,
                        role = Role.Button,
                        onClickLabel = "Choose the countries drawn here",
                        onClick = onEdit,
                    )
                    .semantics(mergeDescendants = true) {}
                    .testTag("ai-edit")
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The checklist icon has no description, so the merged node takes its spoken label
                // from the "Edit" text.
                Glyph(
                    R.drawable.ic_ms_checklist,
                    null,
                    Modifier.size(15.dp),
                    MaterialTheme.colorScheme.primary,
                )
                // The link text uses the primary colour, the same as the icon.
                Text(
                    "Edit",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Draws one flag cell: a ringed round flag above a one-line name. Tapping it reports the country
 * code to onPick.
 */
@Composable
private fun FlagCell(flag: ManualCountryModel.Flag, enabled: Boolean, onPick: (String) -> Unit) {
    // Both the click handler and the test tags read from country.
    val country = flag.country
    // The selected flag gets a primary ring; the others keep a transparent one of the same size.
    val ring = if (flag.selected) MaterialTheme.colorScheme.primary else Color.Transparent
    // The fixed 72dp width makes every cell the same size in the flow row. Clickability needs both
    // enabled and flag.open, so a closed flag never calls onPick, even when the card is enabled.
    Column(
        Modifier
            .width(72.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled && flag.open, role = Role.Button) { onPick(country.code) }
            .semantics {
                // Screen readers announce the country name for the whole cell.
                contentDescription = country.name
                // Exposes the selected state, so the chosen flag is announced as selected.
                selected = flag.selected
            }
            .testTag(AiTags.flag(country.code)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The 48dp box around a 40dp flag leaves 4dp on each side. The 2.5dp border is drawn
        // inside the box edge, so there is a 1.5dp gap between the ring and the flag.
        Box(
            Modifier
                .size(48.dp)
                .border(BorderStroke(2.5.dp, ring), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // A closed country's flag is faded and drawn without colour.
            RoundFlag(
                country.flag,
                40.dp,
                Modifier.alpha(if (flag.open) 1f else 0.4f),
                !flag.open,
            )
        }
        // A closed country's name is muted; the selected one takes the ring's colour.
        val nameColor = when {
            // Closed is checked first, so a closed flag that is also selected still gets the muted
            // colour, not primary.
            !flag.open -> MaterialTheme.colorScheme.onSurfaceVariant
            // Open and selected: the name takes the ring's colour.
            flag.selected -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.onSurface
        }
        // Bold weight follows selection alone, so a selected closed flag is still set semi-bold.
        // Long names are cut to one line with an ellipsis.
        Text(
            country.name,
            Modifier.testTag(ManualTags.flagName(country.code)),
            color = nameColor,
            fontSize = 12.sp,
            fontWeight = if (flag.selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The list behind "Edit": tick-rows choosing which countries the AI draws from. It stays
 * open through every tap; each tap goes to [ManualCountryModel.toggle].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CountriesEditSheet(
    manual: ManualCountryModel,
    countries: List<String>,
    available: List<FaceCountry>,
) {
    // chosen is rebuilt each time from the countries argument and the codes of the available list.
    // A tap therefore shows a tick only after the caller passes in an updated countries list.
    val chosen = ManualCountries.ticked(countries, available.map { it.code })
    // Swiping the sheet away and pressing Done both call closeEdit with the same available list.
    // skipPartiallyExpanded opens the sheet straight to full height.
    ZrBottomSheet(
        onDismissRequest = { manual.closeEdit(available) },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // testTagsAsResourceId exposes this subtree's test tags as resource ids to UI-automation
        // tools. verticalScroll comes before the padding, so the 24dp bottom space scrolls with
        // the content.
        Column(
            Modifier
                .fillMaxWidth()
                .semantics { testTagsAsResourceId = true }
                .testTag("ai-edit-sheet")
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            // Done sits at the end of the title bar and uses the system text-button colours.
            SheetBar(
                title = "Countries",
                end = {
                    TextButton(
                        onClick = { manual.closeEdit(available) },
                        modifier = Modifier.testTag("ai-edit-done"),
                        colors = systemTextButtonColors(),
                    ) { Text("Done") }
                },
            )
            // The count, the country card and the footer share a 16dp side margin.
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                // How many countries are ticked.
                Text(
                    ManualWords.chosen(chosen.size),
                    Modifier.padding(start = 4.dp, bottom = 6.dp).testTag("ai-edit-count"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
                // All available countries are listed in one settings card, in the order of the
                // available list.
                SettingsCard {
                    // A divider goes before every row except the first, so three countries get two
                    // dividers.
                    available.forEachIndexed { index, country ->
                        if (index > 0) {
                            // The start padding is applied before the background, so the 1dp line
                            // begins 16dp in from the left edge.
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(1.dp)
                                    .padding(start = 16.dp)
                                    .background(MaterialTheme.colorScheme.outlineVariant),
                            )
                        }
                        // Both the row's selected semantics and the tick icon follow this one
                        // value.
                        val ticked = country.code in chosen
                        // The whole row is one checkbox-role target. Each tap sends the country
                        // code and the full available list to toggle, and the sheet stays open.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(role = Role.Checkbox) { manual.toggle(country.code, available) }
                                .semantics { selected = ticked }
                                .testTag(AiTags.sheetRow(country.code))
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Flags here are 22dp, smaller than the 40dp flags on the card.
                            RoundFlag(country.flag, 22.dp)
                            // A 12dp gap separates the flag from the name.
                            Spacer(Modifier.width(12.dp))
                            // weight(1f) lets the name fill the row, so the tick is pushed to the
                            // far end.
                            Text(
                                country.name,
                                Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 16.sp,
                            )
                            // Unticked rows draw no icon at all, not a hidden placeholder.
                            if (ticked) {
                                // The tick has its own per-country test tag, so tests can check
                                // which rows are ticked.
                                Glyph(
                                    R.drawable.ic_ms_check,
                                    null,
                                    Modifier.size(18.dp).testTag(AiTags.sheetTick(country.code)),
                                    MaterialTheme.colorScheme.primary,
                                )
                            }
                        }
                    }
                }
                // The footer is fixed text and does not depend on the current ticks.
                Text(
                    "These countries are drawn under the orb; a tap connects through one.",
                    Modifier
                        .padding(start = 4.dp, top = 8.dp, end = 4.dp)
                        .testTag("ai-edit-footer"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
