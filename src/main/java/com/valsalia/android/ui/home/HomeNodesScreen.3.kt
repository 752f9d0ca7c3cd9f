/*
 * Compose building blocks for the home node list: a section heading, a footnote, a glyph-and-label
 * action row, and one card per node. NodeCard renders a HomeNode together with a precomputed
 * HomeNodeReading as a header row, an optional freshness and coordinates line, an optional
 * telemetry line, an identity line and an optional options menu. The only state held here is
 * whether a card's menu is open. Unlock, rename and forget go back to the caller through
 * callbacks. Freshness is labelled against the caller's `now` and `zone` rather than the system
 * clock.
 */
package com.valsalia.android.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.core.logic.HomeNodeReading
import com.valsalia.core.models.HomeNode
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/** A section label, marked as a heading for accessibility. */
@Composable
internal fun SectionHeader(text: String) {
    // The heading semantics let screen readers jump between sections; the visible styling alone
    // would not convey that.
    Text(
        text = text,
        modifier = Modifier.padding(top = 6.dp).semantics { heading() },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** The small explainer text under a section. */
@Composable
internal fun Footnote(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

/** A glyph + label row in the primary color. */
@Composable
private fun WayIn(icon: Int, text: String, tag: String, onClick: () -> Unit) {
    // Because clickable comes before padding in the modifier chain, the tappable area includes the
    // 10dp vertical padding as well as the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null because the adjacent text already labels the row for
        // accessibility.
        Glyph(icon, null, Modifier.size(20.dp), MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Text(
            text = text,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 16.sp,
        )
    }
}

/**
 * One home card for a node: the kind glyph, the name and the leading state badge
 * share the header row; freshness, coordinates and the (optional) battery/RSSI
 * telemetry flow under it. Rows that show a kebab carry a menu with Rename and
 * Forget. A locked node's whole card is the unlock affordance; an unlocked one's
 * is inert. `editable` is whether a row may be renamed or forgotten at all; it
 * shows the kebab and its menu items.
 */
@Composable
internal fun NodeCard(
    node: HomeNode,
    reading: HomeNodeReading,
    editable: Boolean,
    now: Instant,
    zone: ZoneId,
    locale: Locale,
    onUnlock: () -> Unit,
    onRename: () -> Unit,
    onForget: () -> Unit,
) {
    // The click is enabled only while the node is locked, so an unlocked card ignores taps even
    // though onUnlock is still passed in.
    Card(
        Modifier
            .fillMaxWidth()
            .testTag(HomeTags.screenRow(node))
            .clickable(enabled = node.locked, onClick = onUnlock),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        val c = ValsaLiaTheme.colors
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .wrapContentWidth(Alignment.Start),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Glyph(reading.kind.glyph, reading.kind.contentDescription, Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                // The name falls back from alias to parsed display name to serial; with no alias
                // and a null parse result, the serial is shown. The weight gives the name only the
                // width left after the glyph and badge, so a long name is ellipsized instead of
                // pushing the badge off the row.
                Text(
                    text = node.alias ?: node.parsed?.displayName ?: node.serial,
                    modifier = Modifier.weight(1f),
                    color = c.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Leading state badge beside the name; tapping it unlocks when interactive.
                ThemedStateBadge(
                    reading.keyedState,
                    testTag = HomeTags.screenState(node),
                    onClick = onUnlock.takeIf { reading.isInteractive },
                )
            }
            // The label may be null, for example when there is nothing to report. In that case it
            // simply drops out of the line below.
            val freshness = reading.freshness.label(now = now, zone = zone)
            val coords = reading.coordinates
            // The branches choose between a joined line, a single value or nothing. A freshness of
            // "2m ago" with coordinates "1,2" gives "2m ago · 1,2". Freshness alone shows just
            // that value, and with neither present no Text is emitted at all.
            when {
                freshness != null && coords != null -> Text(
                    "$freshness · $coords", color = c.textSecondary, fontSize = 12.sp,
                )
                freshness != null -> Text(
                    freshness, color = c.textSecondary, fontSize = 12.sp,
                )
                coords != null -> Text(
                    coords, color = c.textSecondary, fontSize = 12.sp,
                )
            }
            val battery = reading.batteryLabel
            val rssi = reading.rssiLabel
            // The telemetry line appears only when at least one value exists. listOfNotNull
            // removes the missing one, so a battery-only reading shows just the battery label with
            // no stray separator.
            if (battery != null || rssi != null) {
                Text(
                    text = listOfNotNull(battery, rssi).joinToString(" · "),
                    color = c.textSecondary, fontSize = 12.sp,
                )
            }
            // This identity line is always shown, so the serial stays visible even when an alias
            // replaces it in the header.
            Text(
                "${reading.kind.label} · ${reading.attestationLabel} · ${node.serial}",
                color = c.textSecondary, fontSize = 12.sp,
            )
            // Two flags apply here. showsKebab decides whether the menu area exists at all, and
            // editable, checked inside it, decides whether the button and items appear.
            if (reading.showsKebab) {
                // The trailing options menu with Rename and Forget.
                Box(Modifier.align(Alignment.End)) {
                    // The open flag is remembered per card inside this branch, so it resets if
                    // showsKebab turns false or the card leaves composition.
                    var menuOpen by remember { mutableStateOf(false) }
                    // When not editable, nothing can set menuOpen to true, so the menu below stays
                    // closed and has no items.
                    if (editable) {
                        // Colored kebab button.
                        IconButton(
                            onClick = { menuOpen = true },
                            modifier = Modifier.testTag(HomeTags.screenKebab(node)),
                        ) {
                            Icon(
                                Icons.Default.MoreVert,
                                stringResource(R.string.row_options),
                                tint = ValsaLiaTheme.colors.accentWarning,
                            )
                        }
                    }
                    // Dismissing by tapping outside or pressing back only clears the flag; neither
                    // rename nor forget is invoked.
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        if (editable) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.rename)) },
                                modifier = Modifier.testTag(HomeTags.DROP_RENAME),
                                onClick = { menuOpen = false; onRename() },
                            )
                            // Forget follows the same close-then-call order as Rename.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.forget_node)) },
                                modifier = Modifier.testTag(HomeTags.DROP_FORGET),
                                onClick = { menuOpen = false; onForget() },
                            )
                        }
                    }
                }
            }
        }
    }
}
